/*
 * Checks that PersonDetail.parseJson turns a "birthday" date string into the person's age, stored
 * as a string.
 */
package com.welmenex.irib.market.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonDetailTest {

    @Test
    public void ageCountsUpToThisYear() throws Exception {
        PersonDetail person = new PersonDetail();
        person.parseJson(RuntimeEnvironment.getApplication(), new JSONObject("{\"birthday\": \"1980-05-01\"}"));
        // The expected age is the current year minus 1980, read from the clock at run time. The
        // month and day of the birthday play no part, and the test holds in any year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1980), person.age);
    }
}
