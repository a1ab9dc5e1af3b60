/*
 * Supplies the sample rows and sample text shown in a text-style picker for each clock element.
 * createFormat picks one provider by element id. The preference then calls populatePreview to
 * collect parallel lists of keys and style arrays, and buildSampleText to render each style
 * against a sample date. Base does the shared work: it turns every entry string into a TextStyle
 * per flag and formats by localizing the style's pattern. Subclasses either swap the entry list or
 * render with a pattern taken from the ClockStyle widget instead of the style.
 */
package com.nordafen.miwidgets.clock;

import android.content.res.Configuration;
import android.text.format.DateFormat;

import com.nordafen.miwidgets.clock.impl.format.ClockFormats;
import com.nordafen.miwidgets.preferences.TextStylePreference;
import com.nordafen.miwidgets.widgets.PreviewConfig;
import com.nordafen.miwidgets.widgets.PreviewWidget;
import com.nordafen.miwidgets.widgets.Widget;

import java.util.ArrayList;

public class ClockWidgetSampleProviders {

    // Ids 16-25 map to the same elements as ids 1-10.
    public static TextStylePreference.SampleProvider createFormat(ClockStyle style, int id) {
        switch (id) {
            case 1: {
                return new Time();
            }
            case 2: {
                return new Date();
            }
            case 3: {
                return new Hours();
            }
            case 4: {
                return new Minutes();
            }
            case 5: {
                return new Day();
            }
            case 6: {
                return new DayOfWeek();
            }
            case 7: {
                return new Month();
            }
            case 8: {
                return new Year();
            }
            case 9: {
                return new NextAlarm(style);
            }
            case 10: {
                return new AmPm();
            }
            case 16: {
                return new Time();
            }
            case 17: {
                return new Date();
            }
            case 18: {
                return new Hours();
            }
            case 19: {
                return new Minutes();
            }
            case 20: {
                return new Day();
            }
            case 21: {
                return new DayOfWeek();
            }
            case 22: {
                return new Month();
            }
            case 23: {
                return new Year();
            }
            case 24: {
                return new NextAlarm(style);
            }
            case 25: {
                return new AmPm();
            }
        }
        return null;
    }

    /**
     * Holds a preference key and the default entry strings. Subclasses change behaviour by
     * overriding getEntries for the row labels or buildSampleText for the rendering.
     */
    public static class Base implements TextStylePreference.SampleProvider {
        public final String key;
        public final String[] entries;

        public Base(String key, String[] entries) {
            this.key = key;
            this.entries = entries;
        }

        /**
         * Hook called once per added row, so an override can choose entries from the current
         * widget settings each time populatePreview runs.
         */
        protected String[] getEntries(PreviewWidget w) {
            return entries;
        }

        /**
         * Builds one row: a TextStyle for every entry label, all sharing the given flag. It then
         * appends an empty key and that row at the same position, so keys and entries stay
         * index-aligned. A one-element array holding null, as Time and Hours use, yields a row
         * with a single TextStyle whose label is null.
         */
        private void addEntry(PreviewWidget provider, ArrayList<String> keys, ArrayList<TextStylePreference.TextStyle[]> entries, int flag) {
            String[] keyLabels = getEntries(provider);
            TextStylePreference.TextStyle[] preferences = new TextStylePreference.TextStyle[keyLabels.length];
            int i = 0;
            for (String label : keyLabels) {
                preferences[i++] = new TextStylePreference.TextStyle(flag, label);
            }
            keys.add("");
            entries.add(preferences);
        }

        @Override
        public void populatePreview(PreviewWidget w, ArrayList<String> keys, ArrayList<TextStylePreference.TextStyle[]> entries, boolean hasClockSpec, boolean hasDateSpec) {
            // The flag 0 row is always added. The total row count is 1 with neither spec, 3 with
            // only a date spec (flags 0, 32, 16), 4 with only a clock spec (flags 0 to 3), and 12
            // with both.
            addEntry(w, keys, entries, 0);
            if (hasClockSpec) {
                addEntry(w, keys, entries, 1);
                addEntry(w, keys, entries, 2);
                addEntry(w, keys, entries, 3);
                if (hasDateSpec) {
                    addEntry(w, keys, entries, 32);
                    addEntry(w, keys, entries, 33);
                    addEntry(w, keys, entries, 34);
                    addEntry(w, keys, entries, 35);
                    addEntry(w, keys, entries, 16);
                    addEntry(w, keys, entries, 17);
                    addEntry(w, keys, entries, 18);
                    addEntry(w, keys, entries, 19);
                }
            } else if (hasDateSpec) {
                addEntry(w, keys, entries, 32);
                addEntry(w, keys, entries, 16);
            }
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            String format = style.format;
            Configuration c = provider.context.getResources().getConfiguration();
            format = ClockFormats.localizePattern(format, c.locale);
            return Widget.formatText(ClockFormats.format(format, (java.util.Date) sampleObject), style.flags, c.locale);
        }
    }

    public static class Time extends Base {
        public Time() {
            super("textFormat1", new String[]{null});
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            String clockFormat = ((ClockStyle) provider).getTimeFormat(info, false);
            return Widget.formatText(ClockFormats.format(clockFormat, (java.util.Date) sampleObject), style.flags,
                    provider.context.getResources().getConfiguration().locale);
        }
    }

    public static class Hours extends Base {
        public Hours() {
            super("textFormat3", new String[]{null});
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            String clockFormat = ((ClockStyle) provider).getHoursFormat(info, false);
            return Widget.formatText(ClockFormats.format(clockFormat, (java.util.Date) sampleObject), style.flags,
                    provider.context.getResources().getConfiguration().locale);
        }
    }

    public static class Minutes extends Base {
        public Minutes() {
            super("textFormat4", ClockFormats.MINUTE_FORMATS);
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            String clockFormat = ((ClockStyle) provider).getMinutesFormat(info, false);
            return Widget.formatText(ClockFormats.format(clockFormat, (java.util.Date) sampleObject), style.flags,
                    provider.context.getResources().getConfiguration().locale);
        }
    }

    /**
     * Date, Day, Month, Year and DayOfWeek inherit Base rendering, so their samples use the
     * localized style pattern.
     */
    public static class Date extends Base {
        public Date() {
            super("textFormat2", ClockFormats.DATE_FORMATS);
        }
    }

    public static class Day extends Base {
        public Day() {
            super("textFormat5", ClockFormats.DAY_FORMATS);
        }
    }

    public static class Month extends Base {
        public Month() {
            super("textFormat7", ClockFormats.MONTH_FORMATS);
        }
    }

    public static class Year extends Base {
        public Year() {
            super("textFormat8", ClockFormats.YEAR_FORMATS);
        }
    }

    public static class DayOfWeek extends Base {
        public DayOfWeek() {
            super("textFormat6", ClockFormats.DAY_OF_WEEK_FORMATS);
        }
    }

    public static class AmPm extends Base {
        public AmPm() {
            super("textFormat10", ClockFormats.AMPM_FORMATS);
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            return Widget.formatText(ClockFormats.format(style.format, (java.util.Date) sampleObject), style.flags,
                    provider.context.getResources().getConfiguration().locale);
        }
    }

    public static class NextAlarm extends Base {
        public NextAlarm(ClockStyle style) {
            super("textFormat9", null);
        }

        @Override
        protected String[] getEntries(PreviewWidget s) {
            int nextAlarmMethod = s.getPreferences().getInt("nextAlarmMethod", -1);
            return ClockFormats.isFixedAlarmFormat(nextAlarmMethod) ? ClockFormats.FIXED_ALARM_FORMATS :
                    ClockFormats.CUSTOM_ALARM_FORMATS;
        }

        @Override
        public CharSequence buildSampleText(PreviewWidget provider, PreviewConfig info, TextStylePreference.TextStyle style, Object sampleObject) {
            int nextAlarmMethod = provider.getPreferences().getInt("nextAlarmMethod", -1);
            String format;
            if (ClockFormats.isFixedAlarmFormat(nextAlarmMethod)) {
                format = DateFormat.is24HourFormat(provider.context) ? "EEE kk:mm" : "EEE hh:mm a";
            } else {
                format = ((ClockStyle) provider).getNextAlarmFormat(style.format, info, false);
            }
            return Widget.formatText(ClockFormats.format(format, (java.util.Date) sampleObject), style.flags,
                    provider.context.getResources().getConfiguration().locale);
        }
    }
}
