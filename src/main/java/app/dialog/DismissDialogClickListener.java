/*
 * Updates the splash screen's message text on every frame of a value animator, showing the
 * animator's current value as a percentage.
 */
package app.dialog;

import android.animation.ValueAnimator;

import com.example.rawx.SplashActivity;

/**
 * Kind 2: the splash progress animation; each frame writes the progress under the bar.
 */
public final class DismissDialogClickListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final SplashActivity splash;

    public DismissDialogClickListener(int kind, SplashActivity splash) {
        this.kind = kind;
        this.splash = splash;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Any kind other than 2 does nothing on a frame.
        switch (kind) {
            case 2:
                // The animated value is concatenated as it is, so an integer value of 42 shows
                // "Loading... 42%".
                splash.messageView.setText("Loading... " + animation.getAnimatedValue() + "%");
                break;
        }
    }
}
