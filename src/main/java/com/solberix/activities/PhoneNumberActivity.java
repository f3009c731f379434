package com.solberix.activities;

import com.solberix.utils.SuperActivity;

public class PhoneNumberActivity extends SuperActivity {
}
