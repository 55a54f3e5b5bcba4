package org.torrinex.skanwords;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.games.crossword.CrosswordGameActivity;
import org.torrinex.global.games.field.GameFieldImageView;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.UserManager;

/** temporary check of the games helper; deleted after use */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru")
public class GamesCheckTmp {
    static Button key(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            Button b = key(((ViewGroup) root).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle(500);
    }

    @Test
    public void play() throws Exception {
        assumeTrue(System.getProperty("gamescheck") != null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        System.out.println("== locale " + java.util.Locale.getDefault());
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.settle(4000);
            System.out.println("== main: " + String.join(" | ", Host.texts(c.get().getWindow().getDecorView())));
        }
        Intent i = new Intent(RuntimeEnvironment_app(), SkanwordGameActivity.class);
        i.putExtra("GAME_ID", "1"); i.putExtra("GAME_TYPE_EXTRA", 2); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<SkanwordGameActivity> c = Robolectric.buildActivity(SkanwordGameActivity.class, i).setup()) {
            SkanwordGameActivity a = c.get();
            c.get().onWindowFocusChanged(true);
            Host.settle(1000);
            GameFieldImageView board = a.findViewById(R.id.board);
            System.out.println("== board " + board.getWidth() + "x" + board.getHeight() + " drawable " + board.getDrawable());
            System.out.println("== scan: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            Host.screenshot(a, "tmp_scan_start");
            // tap the cell (1,1): bitmap position -> view position through the matrix
            float[] p = {45f * 0 + 1.5f * 30f * getRenderScale(board), 1.5f * 30f * getRenderScale(board)};
            board.getImageMatrix().mapPoints(p);
            tap(board, p[0], p[1]);
            System.out.println("== after tap: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            View kb = a.findViewById(R.id.keyboard_container);
            System.out.println("== keyboard visible " + (kb.getVisibility() == View.VISIBLE));
            for (String l : new String[]{"Л", "У", "Н", "А"}) { key(kb, l).performClick(); Host.settle(200); }
            System.out.println("== after ЛУНА: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            Host.screenshot(a, "tmp_scan_luna");
            System.out.println("== hints " + UserManager.getSharedInstance().getUserHintsCount());
            a.findViewById(R.id.use_hint_button).performClick(); Host.settle(300);
            System.out.println("== hints after hint " + UserManager.getSharedInstance().getUserHintsCount());
            a.findViewById(R.id.questionNext).performClick(); Host.settle(300);
            System.out.println("== next: " + ((TextView) a.findViewById(R.id.questionText)).getText());
            a.findViewById(R.id.use_hint_button).performClick(); Host.settle(300);
            System.out.println("== hints after paid hint " + UserManager.getSharedInstance().getUserHintsCount());
            Host.screenshot(a, "tmp_hint");
            key(kb, "Скрыть").performClick(); Host.settle(300);
            System.out.println("== keyboard visible after hide " + (kb.getVisibility() == View.VISIBLE));
        }
        // scan 2: image clue + replace
        i = new Intent(RuntimeEnvironment_app(), SkanwordGameActivity.class);
        i.putExtra("GAME_ID", "2"); i.putExtra("GAME_TYPE_EXTRA", 2); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<SkanwordGameActivity> c = Robolectric.buildActivity(SkanwordGameActivity.class, i).setup()) {
            SkanwordGameActivity a = c.get();
            a.onWindowFocusChanged(true);
            Host.settle(800);
            Host.screenshot(a, "tmp_scan2_start");
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(1, 3), true); Host.settle(300);
            System.out.println("== scan2 q: " + ((TextView) a.findViewById(R.id.questionText)).getText());
            View kb = a.findViewById(R.id.keyboard_container);
            for (String l : new String[]{"Е", "Л", "К", "А"}) { key(kb, l).performClick(); Host.settle(200); }
            System.out.println("== after ЕЛКА: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(1, 1), true); Host.settle(300);
            // which question is highlighted: tap again toggles
            System.out.println("== scan2 q at 1,1: " + ((TextView) a.findViewById(R.id.questionText)).getText());
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(2, 1), true); Host.settle(300);
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(3, 1), true); Host.settle(300);
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(2, 1), true); Host.settle(300);
            System.out.println("== scan2 q at 2,1 (row?): " + ((TextView) a.findViewById(R.id.questionText)).getText());
            a.findViewById(R.id.questionText).performClick(); Host.settle(300);
            System.out.println("== popup dialog: " + ShadowDialog.getLatestDialog() + " showing " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Host.screenshot(a, "tmp_scan2");
        }
        i = new Intent(RuntimeEnvironment_app(), CrosswordGameActivity.class);
        i.putExtra("GAME_ID", "4"); i.putExtra("GAME_TYPE_EXTRA", 1); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<CrosswordGameActivity> c = Robolectric.buildActivity(CrosswordGameActivity.class, i).setup()) {
            CrosswordGameActivity a = c.get();
            System.out.println("== cross finishing? " + a.isFinishing());
            if (!a.isFinishing()) {
                a.onWindowFocusChanged(true);
                Host.settle(800);
                a.cellClicked(new org.torrinex.global.games.field.GameField.Position(0, 2), true); Host.settle(300);
                System.out.println("== cross q: " + ((TextView) a.findViewById(R.id.questionText)).getText());
                Host.screenshot(a, "tmp_cross");
            }
        }
    }


    static void solve(org.torrinex.global.games.GameActivity a, int x, int y, String word) {
        a.cellClicked(new org.torrinex.global.games.field.GameField.Position(x, y), true); Host.settle(200);
        View kb = a.findViewById(R.id.keyboard_container);
        for (char ch : word.toCharArray()) { key(kb, String.valueOf(ch)).performClick(); Host.settle(100); }
    }

    static void pointers(View v, int action, long down, float[][] pts) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pts.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pts.length];
        for (int k = 0; k < pts.length; k++) {
            pp[k] = new MotionEvent.PointerProperties(); pp[k].id = k; pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords(); pc[k].x = pts[k][0]; pc[k].y = pts[k][1]; pc[k].pressure = 1; pc[k].size = 1;
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pts.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void finishAndList() throws Exception {
        assumeTrue(System.getProperty("gamescheck") != null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) { Host.settle(4000); }
        Intent i = new Intent(RuntimeEnvironment_app(), SkanwordGameActivity.class);
        i.putExtra("GAME_ID", "1"); i.putExtra("GAME_TYPE_EXTRA", 2); i.putExtra("GAME_DIFFICULTY_EXTRA", 1);
        try (ActivityController<SkanwordGameActivity> c = Robolectric.buildActivity(SkanwordGameActivity.class, i).setup()) {
            SkanwordGameActivity a = c.get();
            a.onWindowFocusChanged(true); Host.settle(800);
            GameFieldImageView board = a.findViewById(R.id.board);
            float[] v = new float[9]; board.getImageMatrix().getValues(v);
            System.out.println("== matrix before pan " + java.util.Arrays.toString(v) + " rs " + board.getRenderScale() + " bmp " + board.getDrawable().getIntrinsicWidth());
            long t = SystemClock.uptimeMillis();
            pointers(board, MotionEvent.ACTION_DOWN, t, new float[][]{{200, 200}});
            for (int k = 1; k <= 5; k++) { pointers(board, MotionEvent.ACTION_MOVE, t, new float[][]{{200 - 20 * k, 200 - 20 * k}}); }
            pointers(board, MotionEvent.ACTION_UP, t, new float[][]{{100, 100}});
            Host.settle(300);
            board.getImageMatrix().getValues(v);
            System.out.println("== matrix after pan " + java.util.Arrays.toString(v));
            t = SystemClock.uptimeMillis();
            pointers(board, MotionEvent.ACTION_DOWN, t, new float[][]{{150, 150}});
            pointers(board, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, new float[][]{{150, 150}, {170, 170}});
            for (int k = 1; k <= 8; k++) { pointers(board, MotionEvent.ACTION_MOVE, t, new float[][]{{150 - 8 * k, 150 - 8 * k}, {170 + 8 * k, 170 + 8 * k}}); Host.settle(20); }
            pointers(board, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, new float[][]{{86, 86}, {234, 234}});
            pointers(board, MotionEvent.ACTION_UP, t, new float[][]{{86, 86}});
            Host.settle(300);
            board.getImageMatrix().getValues(v);
            System.out.println("== after pinch rs " + board.getRenderScale() + " matrix " + java.util.Arrays.toString(v));
            Host.screenshot(a, "tmp_pinch");

            Intent q = new Intent(a, org.torrinex.global.games.skanword.SkanwordQuestionsActivity.class);
            q.putExtra("GAME_MODEL_EXTRA", (java.io.Serializable) getModel(a));
            try (ActivityController<org.torrinex.global.games.skanword.SkanwordQuestionsActivity> qc = Robolectric.buildActivity(org.torrinex.global.games.skanword.SkanwordQuestionsActivity.class, q).setup()) {
                Host.settle(500);
                System.out.println("== questions: " + String.join(" | ", Host.texts(qc.get().getWindow().getDecorView())));
                ViewGroup area = qc.get().findViewById(R.id.keyword_area);
                View kw = area.getChildAt(0);
                System.out.println("== keyword area " + kw + " " + kw.getWidth() + "x" + kw.getHeight());
                Host.screenshot(qc.get(), "tmp_questions");
                long t2 = SystemClock.uptimeMillis();
                float bx = kw.getWidth() / 2f;
                kw.dispatchTouchEvent(MotionEvent.obtain(t2, t2, MotionEvent.ACTION_DOWN, bx, 5, 0));
                System.out.println("== keyword click finishing " + qc.get().isFinishing() + " result " + shadowOf(qc.get()).getResultIntent().getExtras());
            }
            solve(a, 1, 1, "ЛУНА"); solve(a, 1, 3, "СОРТ"); solve(a, 1, 4, "АРАБ");
            solve(a, 2, 1, "УЗОР");
            System.out.println("== dialog before last " + ShadowDialog.getLatestDialog());
            solve(a, 4, 1, "АКТ");
            Host.settle(500);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("== dialog after keyword " + d + " " + (d != null ? d.isShowing() : ""));
            if (d != null) d.dismiss();
            a.cellClicked(new org.torrinex.global.games.field.GameField.Position(1, 2), true); Host.settle(200);
            System.out.println("== q at 1,2: " + ((TextView) a.findViewById(R.id.questionText)).getText());
            solve(a, 1, 2, "ИСА");
            solve(a, 3, 2, "ОРА");
            Host.settle(500);
            System.out.println("== end: " + String.join(" | ", Host.texts(a.getWindow().getDecorView())));
            d = ShadowDialog.getLatestDialog();
            System.out.println("== finish dialog " + d + " " + (d != null ? d.isShowing() + " " + String.join(" | ", Host.texts(d.getWindow().getDecorView())) : ""));
            Host.screenshot(a, "tmp_finish");
        }
    }

    static Object getModel(Object a) throws Exception {
        java.lang.reflect.Field f = org.torrinex.global.games.GameActivity.class.getDeclaredField("gameModel");
        f.setAccessible(true); return f.get(a);
    }

    static float getRenderScale(GameFieldImageView v) { return v.getRenderScale(); }
    static android.app.Application RuntimeEnvironment_app() { return org.robolectric.RuntimeEnvironment.getApplication(); }
}
