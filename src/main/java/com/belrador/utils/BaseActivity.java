package com.belrador.utils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base de las activities con tabs (spellbook, class, race, feature, fix).
 */
public abstract class BaseActivity extends AppCompatActivity {
}
