/*
 * Declares the callback that reports which slide-menu item id was clicked.
 */
package com.pelsanex.slidemenu;

/**
 * Helper class to define interface methods for
 * callback listener.
 */
public interface SlideMenuInterface
{
    interface OnSlideMenuItemClickListener
    {
        void onSlideMenuItemClick(int itemId);
    }
}
