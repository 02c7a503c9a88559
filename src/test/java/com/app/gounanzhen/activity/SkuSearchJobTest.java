/*
 * Tests Activity_SkuSearch through search(), which starts it with optional keyword and type extras
 * and keeps its result list. The row helpers scroll a position into view and read its texts or
 * platform badge, or click it and return the intent of the opened Activity_BrandCommodity. The
 * last test binds BrandSearchAdapter directly to check that a reused row updates its old price.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.BrandSearchAdapter;
import com.app.gounanzhen.adapter.Model.BrandSearchItem;
import com.app.gounanzhen.base.AppConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkuSearchJobTest {
    private final AppHost host = new AppHost();
    private RecyclerView list;

    /**
     * A null keyword or type leaves that extra out, so the activity uses its defaults; uid is set
     * first because it is static and may hold another test's value.
     */
    private void search(String keyword, String type) {
        AppConfig.uid = "u1001";
        Intent in = new Intent(AppHost.app(), Activity_SkuSearch.class);
        if (keyword != null) in.putExtra("searchKeywords", keyword);
        if (type != null) in.putExtra("searchType", type);
        list = host.start(in).findViewById(R.id.recycler);
    }

    /**
     * Scrolling alone does not lay the row out; host.step runs the pending work so
     * findViewByPosition can return it.
     */
    private String row(int i) {
        list.scrollToPosition(i);
        host.step();
        return AppHost.texts(list.getLayoutManager().findViewByPosition(i));
    }

    /**
     * Returns the resource id the badge drawable was created from, which tells the platform icons
     * apart.
     */
    private int badge(int i) {
        ImageView v = list.getLayoutManager().findViewByPosition(i).findViewById(R.id.platform);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private Intent tap(int i) {
        list.getLayoutManager().findViewByPosition(i).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandCommodity, 20000));
        return host.top().getIntent();
    }

    @Test
    public void taobaoResultsMatchTheKeywordAndOpenTheDetail() {
        search("防晒", null);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() > 0, 20000));
        assertEquals(6, list.getAdapter().getItemCount());
        // All six default-type results must contain the keyword, and the loading dialog must be
        // closed once they show.
        for (int i = 0; i < 6; i++) assertTrue(row(i), row(i).contains("防晒"));
        assertTrue(row(0), row(0).startsWith("安热沙小金瓶防晒乳 60ml | 券  | 30元 | 188 | ¥218 |"));
        assertEquals(R.mipmap.taobaoxiaobiao, badge(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent in = tap(0);
        assertEquals("6010000001", in.getStringExtra("auctionId"));
        assertNull(in.getStringExtra("userType"));
    }

    @Test
    public void jdResultsOpenTheJdDetail() {
        search("防晒", "1");
        assertTrue(host.until(() -> list.getAdapter().getItemCount() > 0, 20000));
        // Type "1" gives one result, and its detail intent carries userType "2", while the default
        // type carries none.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(row(0), row(0).startsWith("安热沙金瓶防晒乳 90ml 京东自营 | 298 |"));
        assertEquals(R.mipmap.jingdongxiaobiao, badge(0));
        Intent in = tap(0);
        assertEquals("100020361231", in.getStringExtra("auctionId"));
        assertEquals("2", in.getStringExtra("userType"));
    }

    @Test
    public void noKeywordWaitsForOneAndNoResultSaysNotFound() {
        // With no keyword nothing is requested: no dialog and no rows after 1500 ms.
        search(null, null);
        host.run(1500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, list.getAdapter().getItemCount());
        EditText edit = host.top().findViewById(R.id.content_edit);
        edit.setText("耳机");
        host.top().findViewById(R.id.search_bt).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 2, 20000));
        // An unknown keyword shows the not-found toast and empties the list that held two rows.
        edit.setText("没有这种东西");
        host.top().findViewById(R.id.search_bt).performClick();
        assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals("搜索未找到优惠信息,换个词再来试试呗", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void rowBoundAgainShowsTheOldPrice() {
        // One view holder is bound first to an item without old price, which hides the field, then
        // to one with "218", which must show "¥218" and make the field visible again.
        BrandSearchItem first = new BrandSearchItem(), next = new BrandSearchItem();
        next.oldPrice = "218";
        BrandSearchAdapter adapter = new BrandSearchAdapter(AppHost.app(), Arrays.asList(first, next));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(AppHost.app()), 0);
        adapter.onBindViewHolder(row, 0);
        TextView oldPrice = row.itemView.findViewById(R.id.oldPrice);
        assertEquals(View.GONE, oldPrice.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals("¥218", oldPrice.getText().toString());
        assertEquals(View.VISIBLE, oldPrice.getVisibility());
    }
}
