package com.belrazo.mepsdk.util2;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Adds, finds, shows, hides and removes the fragments that screens keep in their containers,
 * and the dialogs they keep by tag. Each change is committed allowing state loss, since screens
 * call these from callbacks that may arrive after the state was saved.
 */
public final class FragmentDialogHelper {

    private FragmentDialogHelper() {
    }

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    public static Fragment findFragment(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    public static Fragment find(FragmentManager fm, int containerId) {
        return findFragment(fm, containerId);
    }

    public static Fragment findFragmentById(FragmentManager fm, int containerId) {
        return findFragment(fm, containerId);
    }

    public static Fragment findByTag(FragmentManager fm, String tag) {
        return findFragment(fm, tag);
    }

    private static void putArguments(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
    }

    /** Adds fragment into the container, with args as its arguments when given. */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        addFragment(fm, fragment, args, null, containerId);
    }

    public static void add(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        addFragment(fm, fragment, args, null, containerId);
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        putArguments(fragment, args);
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /** Shows fragment when it is already added (and hidden), else adds it into the container. */
    public static void showFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        if (fragment.isAdded()) {
            fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        } else {
            addFragment(fm, fragment, args, containerId);
        }
    }

    /** Hides fragment, playing exitAnim (an animation resource) as it goes. */
    public static void hideFragment(FragmentManager fm, Fragment fragment, int exitAnim) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(0, exitAnim);
        ft.hide(fragment).commitAllowingStateLoss();
    }

    /** Shows again the fragment kept under tag after a recreation, if it was hidden. */
    public static Fragment restoreFragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && fragment.isHidden()) {
            fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        }
        return fragment;
    }

    public static void removeFragment(FragmentManager fm, int containerId) {
        remove(fm, fm.findFragmentById(containerId));
    }

    public static void removeByTag(FragmentManager fm, String tag) {
        remove(fm, fm.findFragmentByTag(tag));
    }

    private static void remove(FragmentManager fm, Fragment fragment) {
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** Dismisses the dialog kept under tag; any other fragment there is removed. */
    public static void dismissByTag(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else {
            remove(fm, fragment);
        }
    }
}
