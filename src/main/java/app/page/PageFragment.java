/*
 * Hosts a single EsPageView as a fragment's view. onCreateView returns the page itself and gives
 * it a dark default background when it has none. The visibility callbacks reach the page only once
 * a view exists, and the page reference is dropped in onDestroy.
 */
package app.page;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.EsPageView;

public class PageFragment extends BaseFragment {

    private EsPageView page;

    /**
     * Leaves page null, so getPageId returns -1 and onCreateView returns no view.
     */
    public PageFragment() {

    }

    @SuppressLint("ValidFragment")
    public PageFragment(EsPageView page) {
        this.page = page;
    }

    public int getPageId() {
        return this.page != null ? this.page.getPageId() : -1;
    }

    public EsPageView getPageView() {
        return this.page;
    }

    //通知页面可见
    public void onPageVisible() {
        // Before onCreateView has produced a view, or when it returned null, visibility is not
        // forwarded.
        if (getView() != null) {
            if (this.page != null) {
                this.page.notifyVisible();
            }
        }
    }

    //通知页面不可见
    public void onPageInvisible() {
        if (getView() != null) {
            this.page.notifyInvisible();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (page == null) {
            return null;
        }
        if (!page.hasBackground()) {
            page.setBackgroundColor(Color.parseColor("#0E0E0E"));
        }
        if (L.DEBUG) {
            L.logD("page_render " + page.getPageName());
        }
        return page;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        page = null;
    }
}
