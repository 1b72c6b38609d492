/*
 * A login screen started for a result. onCreate applies colours, the forgotten-password link and
 * the background image from ConfigurationManager, while onResume sets every text, so a language
 * change shows on return. login checks that both fields are filled, shows a blocking progress
 * dialog and sends the credentials through LoginServerConnection.logUser; on success it returns
 * USER_LOGGED_RETURN_CODE and finishes, and on failure it shows an alert. The forgotten-password
 * flow goes askForCredentials → (empty input) notifyIncorrectLogin → askForCredentials again, or →
 * resetCredentials, which reports the email address the server returns. Back asks for confirmation
 * before returning CLOSED_RETURN_CODE.
 */
package com.cylelix.quiz.core.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
    /**
     * Result code set just before finish when logUser succeeds.
     */
    public static final int USER_LOGGED_RETURN_CODE = 51;
    public static final int USER_SHOULD_LOGIN_REQUEST_CODE = 1;
    /**
     * Result code set when the user confirms leaving with back. Its value 0 equals
     * Activity.RESULT_CANCELED.
     */
    public static final int CLOSED_RETURN_CODE = 0;
    /**
     * Field read from the "response" object of the forgotten-credentials reply.
     */
    public static final String EMAIL_KEY = "email";

    private TextView loginTitleTextView;
    private EditText loginTextView;
    private EditText passwordTextView;
    private TextView forgottenPasswordTextView;
    private ImageView backgroundImageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginTitleTextView = (TextView) findViewById(R.id.activity_login_title_textview);
        loginTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        ((Button)findViewById(R.id.activity_login_login_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        loginTextView = (EditText) findViewById(R.id.activity_login_login_textview);
        passwordTextView = (EditText) findViewById(R.id.activity_login_password_textview);
        forgottenPasswordTextView = (TextView) findViewById(R.id.activity_login_forgotten_password_textview);
        // The configuration must hold a Boolean for this key. When it is false the link is set to
        // GONE, so it also takes no space in the layout.
        if((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("forgottenPasswordEnabled"))
        {
            forgottenPasswordTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("login.color.passwordForgotten"));
        }
        else
        {
            forgottenPasswordTextView.setVisibility(View.GONE);
        }


        backgroundImageView = (ImageView) findViewById(R.id.activity_login_background_imageview);
        // An empty name falls back to "main_background". Any other name must match a drawable in
        // this package, since getIdentifier returns 0 for unknown names.
        if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("specialLoginScreenBackground")).length() > 0){
              String imageName = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("specialLoginScreenBackground");
              int resID = getResources().getIdentifier(imageName, "drawable", getPackageName());
              backgroundImageView.setImageDrawable(getResources().getDrawable(resID));
        }
        else{
            int resID = getResources().getIdentifier("main_background", "drawable", getPackageName());
            backgroundImageView.setImageDrawable(getResources().getDrawable(resID));
        }

        // Any editor action on the login field, such as pressing next, moves focus to the password
        // field. Returning false leaves the action to the default handling too.
        loginTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent)
            {
                passwordTextView.requestFocus();
                return false;
            }
        });

        // Any editor action on the password field submits. A null view is passed because login
        // never reads it.
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent)
            {
                login(null);
                return false;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Texts are set here rather than in onCreate so they follow a language change made while
        // this screen was in the background.
        loginTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.title"));
        loginTextView.setHint(LocalizationManager.sharedInstance().localizedString("LoginViewController.login.placeholder"));
        passwordTextView.setHint(LocalizationManager.sharedInstance().localizedString("LoginViewController.password.placeholder"));
        forgottenPasswordTextView.setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.forgottenPassword.button.title"));
        ((Button)findViewById(R.id.activity_login_login_button)).setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.login.caption"));
    }

    @Override
    public void onBackPressed()
    {
        // Only "yes" closes the screen. "No" has no listener and just dismisses the dialog.
        new AlertDialog.Builder(this)
            .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
            .setMessage(LocalizationManager.sharedInstance().localizedString("MainActivity.exit.application.message"))
            .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which)
                {
                    setResult(CLOSED_RETURN_CODE);
                    finish();
                }
            })
            .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), null)
            .show();
    }



    /**
     * The View parameter is never read, which lets notifyIncorrectLogin call this with null.
     */
    public void askForCredentials(final View view){
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_textview_input, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(LocalizationManager.sharedInstance().localizedString("LoginViewController.popup.credentials.title"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("LoginViewController.popup.credentials.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setView(contentView);
        // Looked up before the dialog is built so the OK handler can read what was typed.
        final TextView inputView = ((TextView) contentView.findViewById(R.id.dialog_textview_input_textview));

        builder.setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        // Only an empty field is rejected; a login of spaces counts as filled.
                        if(inputView.getText().length() == 0)
                        {
                            notifyIncorrectLogin();
                        }
                        else
                        {
                            resetCredentials(inputView.getText().toString());
                        }
                    }
                })
                .create().show();
    }

    /**
     * OK reopens the credentials dialog, and cancel ends the forgotten-password flow.
     */
    private void notifyIncorrectLogin()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("LoginViewController.credentialEmpty.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        askForCredentials(null);
                    }
                })
                .create().show();
    }

    /**
     * No progress dialog is shown for this request, so the finally action has nothing to close.
     */
    private void resetCredentials(final String login)
    {
        LoginServerConnection.askForForgottenCredentials(login, new ServerRequestSuccessAction()
        {
            @Override
            public void execute(final ServerRequest request, final JSONObject jsonData, final HttpResponse response)
            {
                // optJSONObject gives null when "response" is missing or not an object, and then
                // no alert is shown at all.
                final JSONObject responseData = jsonData.optJSONObject("response");
                if(responseData != null)
                {
                    // If "email" is missing, getString throws and is caught, so the message ends
                    // with a space and no address.
                    String emailAddress = "";
                    try
                    {
                        emailAddress = responseData.getString(EMAIL_KEY);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    final String message = LocalizationManager.sharedInstance().localizedString("LoginViewController.resetCredentials.message")
                            + " " + emailAddress;
                    AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, message);
                }
            }

        }, new ServerRequestErrorAction()
        {
            @Override
            public void execute(final ServerRequest request, final HttpResponse response, final Exception exception)
            {
                // 404 means the login is unknown. Any other status, or no response at all, gets
                // the generic network error.
                if(response != null && response.getStatusLine().getStatusCode() == 404)
                {
                    AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, LocalizationManager.sharedInstance().localizedString("LoginViewController.userNotFound.message"));
                }
                else
                {
                    AlertsUtils.sharedInstance().showAlertError(LoginActivity.this, LocalizationManager.sharedInstance().localizedString("globals.standard.network.error.message"));
                }
            }
        }, new ServerRequestFinallyAction()
        {
            @Override
            public void execute(final ServerRequest request)
            {

            }
        });
    }

    public void login(final View view)
    {
        // Fields are checked in order, so only the first missing one is reported.
        if(loginTextView.getText().length() == 0)
        {
            AlertsUtils.sharedInstance().showAlertError(this, LocalizationManager.sharedInstance().localizedString("LoginViewController.loginMissing.message"));
            return;
        }
        if(passwordTextView.getText().length() == 0)
        {
            AlertsUtils.sharedInstance().showAlertError(this, LocalizationManager.sharedInstance().localizedString("LoginViewController.passwordMissing.message"));
            return;
        }

        // Not cancelable, so the user cannot submit again while the request runs. It is closed
        // only from the finally action.
        final ProgressDialog progressDialog = ProgressDialog.show(this, LocalizationManager.sharedInstance().localizedString("globals.info"), //title
            LocalizationManager.sharedInstance().localizedString("globals.loading"),     //content
            true, //indeterminate progress
            false); //cancelable

        progressDialog.show();

        // The field texts are read once, when the request starts.
        LoginServerConnection.logUser(loginTextView.getText().toString(), passwordTextView.getText().toString(), new ServerRequestSuccessAction()
        {
            @Override
            public void execute(final ServerRequest request, final JSONObject jsonData, final HttpResponse response)
            {
                // The result is delivered to the caller when finish completes.
                setResult(USER_LOGGED_RETURN_CODE);
                finish();
            }
        }, new ServerRequestErrorAction()
        {
            @Override
            public void execute(final ServerRequest request, final HttpResponse response, final Exception exception)
            {
                String msg;
                // 401 means wrong credentials; every other failure gets the generic update-failed
                // message. Both are shown as info alerts.
                if(response != null && response.getStatusLine().getStatusCode() == 401)
                {
                    msg = LocalizationManager.sharedInstance().localizedString("LoginViewController.wrongCredentials.message");
                }
                else
                {
                    msg = LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message");
                }
                AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, msg);
            }
        }, new ServerRequestFinallyAction()
        {
            @Override
            public void execute(final ServerRequest request)
            {
                // Closing the dialog here rather than in either branch closes it after both
                // success and error.
                progressDialog.dismiss();
            }
        });
    }
}
