package com.solberix.activities;

import com.solberix.utils.SuperActivity;

public class GuestLoginActivity extends SuperActivity {
}
