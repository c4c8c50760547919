package rs.app.swcoloringbook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ads.Interstitial;
import rs.app.swcoloringbook.fragment.ColoringMain;

/**
 * The launcher: hosts the coloring screen for the page bundled in the assets.
 */
public class MainActivity extends AppCompatActivity {
    public static final String SAVE_ACTIVITY_STATE = "save_activity_state";
    static final String PAGE = "file:///android_asset/page.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ColoringMain.newInstance(PAGE, getString(R.string.app_name)))
                    .commit();
        }
    }

    public static void showADS() {
        Interstitial.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow that ColoringMain turns on leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
