/*
 * Recolors options-menu items by installing a LayoutInflater.Factory on the activity's inflater.
 * For each view named com.android.internal.view.menu.IconMenuItemView, the factory loads that
 * class by reflection and builds it through its (Context, AttributeSet) constructor. It then posts
 * a task that sets the background and title text colors. The class and constructor are cached in
 * static fields shared by every activity. Any lookup or construction failure returns null, so the
 * inflater creates the view itself.
 */
package com.pelsanex.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.KogiActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class MenuChangeBackground
{
    static Class IconMenuItemView_class = null;
    static Constructor IconMenuItemView_constructor = null;
    /**
     * Matches the constructor signature the inflater uses for views built from XML.
     */
    static final Class[] standard_inflater_constructor_signature = new Class[]{Context.class, AttributeSet.class};



    /**
     * Must be called before the menu is inflated, and only once per inflater, since setFactory
     * rejects a second factory.
     */
    public static void addOptionsMenuHackerInflaterFactory(final int backGroundColor, final int textColor, final KogiActivity kogiActivity)
    {
        LayoutInflater infl = kogiActivity.getLayoutInflater();
        infl.setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs)
            {
                // Returning null for every other name leaves normal inflation untouched.
                if (!name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
                    return null;

                View iconItemView = null;

                // The class lookup runs once, and later calls reuse the cached class.
                if (IconMenuItemView_class == null)
                    try
                    {
                        IconMenuItemView_class = kogiActivity.getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException e) { return iconItemView; }

                if (IconMenuItemView_class == null)
                    return iconItemView;

                if (IconMenuItemView_constructor == null)
                    try
                    {
                        IconMenuItemView_constructor = IconMenuItemView_class.getConstructor(standard_inflater_constructor_signature);
                    } catch (SecurityException e)
                    {
                        return iconItemView;
                    } catch (NoSuchMethodException e)
                    {
                        return iconItemView;
                    }

                if (IconMenuItemView_constructor == null)
                    return iconItemView;

                try
                {
                    final View v = (View) IconMenuItemView_constructor.newInstance(new Object[]{context, attrs});

                    if(v == null)
                        return null;

                    // The Handler binds to the inflating thread's looper, so the colors are
                    // applied after this inflation pass returns rather than while the view is
                    // still being constructed.
                    Handler mH = new Handler();
                    mH.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //set bgcolor
                            v.setBackgroundColor(backGroundColor);

                            //set text color
                            ((TextView) v.findViewById(android.R.id.title)).setTextColor(textColor);
                        }
                    });

                    return v;
                } catch (IllegalArgumentException e)
                {
                    return iconItemView;
                } catch (InstantiationException e)
                {
                    return iconItemView;
                } catch (IllegalAccessException e)
                {
                    return iconItemView;
                } catch (InvocationTargetException e)
                {
                    return iconItemView;
                }
            }
        });
    }
}
