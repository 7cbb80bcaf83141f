package app.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that BaseActivity builds on.
 */
public abstract class BaseCompatActivity extends AppCompatActivity {
}
