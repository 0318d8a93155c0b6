/*
 * Checks that a layout, an id and a drawable from the library's R class resolve in the test
 * application's resources.
 */
package com.daldetia;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void linkedLayoutInflatesThroughGeneratedR() {
        // A null root inflates the layout on its own and returns its top view.
        View header = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.wp_section_header, null);
        assertNotNull(header.findViewById(R.id.wp_section_header_title));
        assertNotNull(RuntimeEnvironment.getApplication().getDrawable(R.drawable.wp_icon_location));
    }
}
