package com.cylelix.quiz.core;

import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.statistics.StatisticsFragment;

import org.junit.Test;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertTrue;

/** MainActivity keeps the events that come while it is in the background and handles them on its return. */
public class ParkedEventsTest extends AppTestBase {

    @Test
    public void everyEventOfTheBackgroundIsHandledOnReturn() {
        startApp();
        click("OK");
        controller.pause().stop();
        // A screen change and a rate request, then a server answer that MainActivity ignores.
        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(StatisticsFragment.newInstance(), StatisticsFragment.BACKSTACK_CODE));
        EventBus.getDefault().post(new IntentEvent(IntentEvent.IntentEventType.RateApplication));
        EventBus.getDefault().post(UserProfileEvent.userRankUpdatedEvent());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(StatisticsFragment.class.getSimpleName()) == null);
        controller.restart().resume();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view) instanceof StatisticsFragment);
        assertTrue(texts().toString(), texts().contains("Do you enjoy the game? Please rate it!"));
    }
}
