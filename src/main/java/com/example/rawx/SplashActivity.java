/*
 * Shows a splash screen whose progress bar fills from 0 to 100 at an even rate over one second. A
 * per-frame update listener and an animator listener, both built around this activity, are
 * attached before the animation starts.
 */
package com.example.rawx;

import app.animation.SplashAnimationListener;

import app.dialog.DismissDialogClickListener;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    public TextView messageView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        messageView = findViewById(R.id.textDuplicates);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // ObjectAnimator finds setProgress through the property name "progress", so the string
        // must match that setter.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        
        animator.addUpdateListener(new DismissDialogClickListener(2, this));

        animator.addListener(new SplashAnimationListener(5, this));

        animator.start();
    }
}
