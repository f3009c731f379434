package com.solberix.activities;

import com.solberix.utils.SuperActivity;

public class SocialAuthActivity extends SuperActivity {
}
