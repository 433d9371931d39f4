/*
 * Inflates the welcome layout under the app theme and checks that the view ids the Welcome screen
 * binds resolve to views of the expected types. It also checks that the login button's id keeps
 * the fixed number that the injector's message names.
 */
package com.talderex.highlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The packaged resources: a layout inflates with the views its screen binds, and the ids named by
 * number in the ButterKnife injectors keep their numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void welcomeLayoutHoldsTheViewsWelcomeBinds() {
        // The app theme supplies the style attributes that the layout's views resolve, so
        // inflating it with the bare application context may not succeed.
        ContextThemeWrapper context =
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Inflating with a null root gives the layout's own top view, which findViewById can then
        // search.
        View root = LayoutInflater.from(context).inflate(R.layout.welcome, null);

        assertTrue(root.findViewById(R.id.view_pager) instanceof ViewPager);
        assertTrue(root.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        assertTrue(root.findViewById(R.id.btn_login) instanceof Button);
        assertTrue(root.findViewById(R.id.btn_register) instanceof Button);
        // Pinned in public.xml: Login$$ViewInjector's message names this number.
        assertEquals(2131230762, R.id.btn_login);
    }
}
