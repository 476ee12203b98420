package dradelor.sdk.core.pm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import dradelor.sdk.core.EsData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the engine's page of an ES app (the engine is not in this repository): a plain
 * placeholder that names the app.
 */
public class EsPageView extends FrameLayout {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int pageId = NEXT_ID.incrementAndGet();
    private final EsData data;
    private boolean visibleToUser;

    public EsPageView(Context context, EsData data) {
        super(context);
        this.data = data;
        TextView name = new TextView(context);
        name.setText("ES app: " + data.i());
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public int getPageId() {
        return pageId;
    }

    public String getPageName() {
        return data.i();
    }

    public EsData getData() {
        return data;
    }

    public void notifyVisible() {
        visibleToUser = true;
    }

    public void notifyInvisible() {
        visibleToUser = false;
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    public boolean hasBackground() {
        return getBackground() != null;
    }
}
