/*
 * Entry screen of the app: each public handler taking a View starts one activity, and the options
 * menu opens a privacy page in a browser or one of two info activities. On the first creation in a
 * process without saved state, the app bar is stretched to fill the screen. A custom animation
 * then shrinks it to its normal height, and the logo button stays disabled until the animation is
 * nearly done.
 */
package de.dorsavex.asta_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class MainActivity extends AppCompatActivity {

    public void onAStADiensteClick(View mainButton) {
        Intent intent = new Intent(this, AstaDiensteActivity.class);
        startActivity(intent);
    }

    public void onBibAmpelClick(View mainButton) {
        Intent intent = new Intent(this, BibliothekActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View inflate
        setContentView(R.layout.activity_main);

        // Toolbar einrichten
        Toolbar toolbar = findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        final ImageButton logoButton = findViewById(R.id.img_logo);

        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.astalogo);
        // Sets a single space as the collapsing title, so no title text is drawn over the bar.
        collapsingToolbar.setTitle(" ");

        // hasRunBefore returns false on the first call in a process and true after that, so the
        // intro plays once per process. Thanks to short-circuiting, a recreation with saved state
        // never uses up that first call.
        if (savedInstanceState == null && !FirstRunState.hasRunBefore()) {
            final AppBarLayout appBarLayout = findViewById(R.id.app_bar);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // MATCH_PARENT first makes the bar fill the coordinator. The animation's initialize
            // then records that full height as its start height.
            params.height = CoordinatorLayout.LayoutParams.MATCH_PARENT;
            appBarLayout.setLayoutParams(params);

            // Shrinks the bar by rewriting its layout height on each frame rather than by scaling
            // it. For example, a start height of 1800 and a target of 600 give 1200 at
            // interpolated time 0.5. willChangeBounds returns true because the animation changes
            // the view's bounds.
            Animation shrinkAnimation = new Animation() {

                final int targetHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height);
                int startHeight;

                @Override
                public void initialize(int width, int height, int parentWidth, int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                    startHeight = height;
                }

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    ViewGroup.LayoutParams p = appBarLayout.getLayoutParams();
                    p.height = (int) (startHeight - ((startHeight - targetHeight) * interpolatedTime));
                    appBarLayout.requestLayout();

                    // The logo stays disabled until 90 percent of the interpolated progress. After
                    // that, setEnabled(true) repeats on every frame without any further effect.
                    if (interpolatedTime > 0.9f) {
                        logoButton.setEnabled(true);
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            shrinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // The animation waits 400 ms and then runs for 400 ms, eased at both ends.
            shrinkAnimation.setStartOffset(400);
            shrinkAnimation.setDuration(400);

            logoButton.setEnabled(false);
            appBarLayout.startAnimation(shrinkAnimation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public void onDerAStAClick(View menuItem) {
        Intent intent = new Intent(this, DerAstaActivity.class);
        startActivity(intent);
    }

    public void onMensaplaeneClick(View mainButton) {
        Intent intent = new Intent(this, MensaplanActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_datenschutz:
                intent = new Intent(Intent.ACTION_VIEW);
                // The page opens only if some app can handle the URL; otherwise the item does
                // nothing.
                intent.setData(Uri.parse("https://www.studentenschaft.example/App-Datenschutzerkl\u00e4rung#main"));

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.action_ueber_asta:
                intent = new Intent(this, DerAstaActivity.class);
                startActivity(intent);
                break;
            case R.id.action_ueber_app:
                intent = new Intent(this, DieAppActivity.class);
                startActivity(intent);
                break;
        }
        // The superclass result is returned for every item, whether it was handled above or not.
        return super.onOptionsItemSelected(item);
    }

    public void onRaumplaeneClick(View mainButton) {
        Intent intent = new Intent(this, RaumplanActivity.class);
        startActivity(intent);
    }

    public void onStundenplanClick(View mainButton) {
        Intent intent = new Intent(this, AktuellesActivity.class);
        startActivity(intent);
    }

    public void onTermineClick(View mainButton) {
        Intent intent = new Intent(this, TerminActivity.class);
        startActivity(intent);
    }

    public void onUniDiensteClick(View mainButton) {
        Intent intent = new Intent(this, UniDiensteActivity.class);
        startActivity(intent);
    }

    /**
     * A process-wide flag: once the static instance is set, it stays set until the process ends,
     * so only the first call in a process sees null.
     */
    private static class FirstRunState {
        private static FirstRunState instance;

        public static boolean hasRunBefore() {
            if(instance == null) {
                instance = new FirstRunState();

                return false;
            }
            return true;
        }
    }
}
