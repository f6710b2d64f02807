package net.elrivex.mysos;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckupsDbgTest extends AppTestBase {
    @Test
    public void dbg() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        View root = LayoutInflater.from(a).inflate(R.layout.activity_join_qr, null);
        a.setContentView(root);
        FragmentTabHost th = a.findViewById(android.R.id.tabhost);
        System.out.println("tabhost " + th + " tabs " + a.findViewById(android.R.id.tabs) + " id " + android.R.id.tabs);
        th.setup(a, a.getSupportFragmentManager(), R.id.container);
        TabWidget tw = a.findViewById(android.R.id.tabs);
        TextView t = (TextView) LayoutInflater.from(a).inflate(R.layout.tab_textview, tw, false);
        t.setText("x");
        th.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View p, View c) { if (c == t) new Throwable("ADDED").printStackTrace(System.out); }
            public void onChildViewRemoved(View p, View c) {}
        });
        th.addTab(th.newTabSpec("A").setIndicator(t), androidx.fragment.app.Fragment.class, null);
        System.out.println("parent " + t.getParent() + " tabcount " + tw.getTabCount() + " specs ");
        System.out.println("cur " + th.getCurrentTab() + " view " + th.getCurrentTabView() + " tw children " + tw.getChildCount() + " th.tabWidget " + th.getTabWidget() + " tw " + tw);
    }
}
