/*
 * Empty ClockWidgetProvider subclass, whose class name is listed in componentNames.
 */
package com.nordafen.miwidgets.clock.impl;

public class ClockWidget4x4 extends ClockWidgetProvider {
}
