package com.solberix.custom;

import com.solberix.utils.SuperActivity;

/**
 * The base of the chat's own list screens, such as the blocked users: an app screen with the
 * action bar title that the screen sets.
 */
public class CustomChatActivity extends SuperActivity {
}
