/*
 * Requests a screen change: back to home, pop, push or log out. Only push events carry a fragment,
 * optionally with a back stack code. The private constructor leaves the static factories as the
 * only way to create one.
 */
package com.cylelix.quiz.core.events;

import android.support.v4.app.Fragment;

public class NavigationEvent {

    public enum NavigationEventType {
        BackToHome,
        Pop,
        Push,
        LogOut;
    }

    private NavigationEventType eventType;
    private Fragment fragment;
    /**
     * Stays null unless the two-argument push factory was used; the fragment field is null for
     * every type except Push.
     */
    private String backStackCode;

    public static NavigationEvent backToHomeNavigationEvent() {
        return new NavigationEvent(NavigationEventType.BackToHome);
    }

    public static NavigationEvent popNavigationEvent() {
        return new NavigationEvent(NavigationEventType.Pop);
    }

    public static NavigationEvent logOutNavigationEvent() {
        return new NavigationEvent(NavigationEventType.LogOut);
    }

    public static NavigationEvent pushNavigationEvent(Fragment fragment) {
        NavigationEvent event = new NavigationEvent(NavigationEventType.Push);
        event.fragment = fragment;
        return event;
    }

    /**
     * Same as the one-argument push, but also records a back stack code for the receiver.
     */
    public static NavigationEvent pushNavigationEvent(Fragment fragment, String backStackCode) {
        NavigationEvent event = new NavigationEvent(NavigationEventType.Push);
        event.backStackCode = backStackCode;
        event.fragment = fragment;
        return event;
    }

    private NavigationEvent(NavigationEventType event) {
        this.eventType = event;
    }

    public NavigationEventType getEventType() {
        return eventType;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getBackStackCode() {
        return backStackCode;
    }
}
