package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (not a test; surefire's default patterns skip it):
 *   mvn -B test -Dtest=StartScreen -Dscreen=Audio457020 -Dsurefire.failIfNoSpecifiedTests=false
 * starts the screen named by -Dscreen from its launcher intent under Robolectric, runs the
 * services it starts, prints the toolbar title, the control strip's title and the rows, and
 * writes the screen to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio457020");
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        ScreenHost host = new ScreenHost();
        // The host runs the services the screen starts (a playlist manager too) before it returns.
        Activity activity = host.launch(cls).get();

        System.out.println("Screen:  " + screen);
        System.out.println("Title:   " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TextView track = (TextView) activity.findViewById(R.id.track_title);
        System.out.println("Player:  " + (track != null ? track.getText() : "(no control strip)"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        int rows = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < rows; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            System.out.println("Row " + (i + 1) + ":   " + text(row.itemView, R.id.row_title)
                    + " | " + text(row.itemView, R.id.row_description));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static CharSequence text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view != null ? view.getText() : "";
    }
}
