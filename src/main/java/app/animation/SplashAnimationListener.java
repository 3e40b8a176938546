package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;

import com.example.rawx.MainActivity;
import com.example.rawx.SplashActivity;

/**
 * Kind 5: the end of the splash progress animation opens the main screen and closes the splash,
 * so back from the main screen does not return to it.
 */
public final class SplashAnimationListener extends AnimatorListenerAdapter {
    public final int kind;
    public final SplashActivity splash;

    public SplashAnimationListener(int kind, SplashActivity splash) {
        this.kind = kind;
        this.splash = splash;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 5:
                splash.startActivity(new Intent(splash, MainActivity.class));
                splash.finish();
                break;
        }
    }
}
