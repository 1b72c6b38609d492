package com.cylelix.quiz.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README, "Start the app"): the stand-in server, then the app as
 * Android starts it; prints the texts on screen and writes a screenshot. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        startApp();
        idle(500);
        System.out.println("Server: " + server.apiURL());
        System.out.println("On screen: " + texts());
        File file = new File(System.getProperty("screenshot", "target/app-start.png")).getAbsoluteFile();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream output = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("Screenshot: " + file);
    }
}
