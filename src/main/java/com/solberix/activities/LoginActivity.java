package com.solberix.activities;

import com.solberix.utils.SuperActivity;

public class LoginActivity extends SuperActivity {
}
