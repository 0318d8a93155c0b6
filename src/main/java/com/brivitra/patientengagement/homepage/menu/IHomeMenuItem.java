package com.brivitra.patientengagement.homepage.menu;

/**
 * A menu entry that came from the server's menu definitions.
 */
public interface IHomeMenuItem extends HomeMenuItem {
}
