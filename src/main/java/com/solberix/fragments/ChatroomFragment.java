package com.solberix.fragments;

import android.support.v4.app.Fragment;

/**
 * The chatroom tab of the main screen.
 */
public class ChatroomFragment extends Fragment {
}
