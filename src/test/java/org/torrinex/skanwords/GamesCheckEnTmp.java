package org.torrinex.skanwords;

import static org.junit.Assume.assumeTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.games.crossword.CrosswordGameActivity;
import org.torrinex.global.games.skanword.SkanwordGameActivity;

/** temporary check of the games helper; deleted after use */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en")
public class GamesCheckEnTmp {
    @Test
    public void en() throws Exception {
        assumeTrue(System.getProperty("gamescheck") != null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.settle(4000);
            System.out.println("== en main: " + String.join(" | ", Host.texts(c.get().getWindow().getDecorView())));
        }
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CrosswordGameActivity.class);
        i.putExtra("GAME_ID", "49"); i.putExtra("GAME_TYPE_EXTRA", 1); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<CrosswordGameActivity> c = Robolectric.buildActivity(CrosswordGameActivity.class, i).setup()) {
            CrosswordGameActivity a = c.get();
            a.onWindowFocusChanged(true); Host.settle(800);
            GamesCheckTmp.solve(a, 0, 2, "TOAST");
            System.out.println("== en cross: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            Host.screenshot(a, "tmp_en_cross");
        }
        i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SkanwordGameActivity.class);
        i.putExtra("GAME_ID", "47"); i.putExtra("GAME_TYPE_EXTRA", 2); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<SkanwordGameActivity> c = Robolectric.buildActivity(SkanwordGameActivity.class, i).setup()) {
            SkanwordGameActivity a = c.get();
            System.out.println("== en scan finishing " + a.isFinishing());
            if (!a.isFinishing()) {
                a.onWindowFocusChanged(true); Host.settle(800);
                GamesCheckTmp.solve(a, 1, 3, "ALOE");
                org.torrinex.global.models.GameModel m = (org.torrinex.global.models.GameModel) GamesCheckTmp.getModel(a);
                org.torrinex.global.models.ProgressModel pm = org.torrinex.global.managers.GameManager.getSharedInstance().getProgressModel(m);
                StringBuilder sb = new StringBuilder();
                for (int y = 0; y < 5; y++) { for (int x = 0; x < 5; x++) sb.append(pm.getAnswerForNum(y * 5 + x)); sb.append('/'); }
                System.out.println("== en progress " + sb + " width " + pm.getWidth() + " orig " + pm.getOriginalMask());
                for (org.torrinex.global.models.QuestionModel qm : m.getQuestions()) System.out.println("== q " + qm.getSolution() + " " + qm.getAnswerStartX() + "," + qm.getAnswerStartY() + " v=" + qm.isVerticalOrientation() + " " + qm.getState());
                System.out.println("== en scan: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
                Host.screenshot(a, "tmp_en_scan");
            }
        }
    }
}
