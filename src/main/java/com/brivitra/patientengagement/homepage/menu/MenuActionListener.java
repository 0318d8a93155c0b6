/*
 * Adds a cancel callback to ExploreMoreListener, so one listener receives both the picks made in
 * the full menu and its dismissal.
 */
package com.brivitra.patientengagement.homepage.menu;

import com.brivitra.patientengagement.homepage.ExploreMoreListener;

/**
 * Receives the choices made in the full menu, and its dismissal.
 */
public interface MenuActionListener extends ExploreMoreListener {

    void onMenuCancel();
}
