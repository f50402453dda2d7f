/*
 * Robolectric tests of the contact list in MainActivity's fragment, fed by ContactsStandIn rows
 * and SharedPreference state. Each test seeds contacts with Start's helpers and opens the activity
 * with open(), which waits for the background fetch and runs its result on the main looper. It
 * then compares the rows from shown() with the favorites and refresh time saved in preferences.
 * Saved positions match names because whatsApp inserts "Friend i" as the i-th WhatsApp contact.
 */
package com.rensaza.contact;

import static com.rensaza.contact.Start.fetched;
import static com.rensaza.contact.Start.open;
import static com.rensaza.contact.Start.row;
import static com.rensaza.contact.Start.shown;
import static com.rensaza.contact.Start.whatsApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import com.rensaza.MainActivity;
import com.rensaza.SharedPreference;

import contacts.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ListContactFragmentTest {
	static final long HOUR = 3600000;
	Context context = RuntimeEnvironment.getApplication();
	SharedPreference sharedPreference = new SharedPreference();

	@Before
	public void standIn() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Expects the stored refresh time to be three to twelve hours ahead, with a minute of slack
	 * for the time elapsed since it was saved.
	 */
	private void assertNextTimeAhead() {
		long ahead = sharedPreference.getNextRefreshTime(context).getTime() - System.currentTimeMillis();
		assertTrue("next refresh in " + ahead + " ms", ahead > 3 * HOUR - 60000 && ahead <= 12 * HOUR);
	}

	@Test
	public void firstOpenShowsTenDistinctWhatsAppContactsAndSavesThem() throws Exception {
		whatsApp(12);
		List<String> shown = shown(open());
		assertEquals(10, new HashSet<String>(shown).size());
		List<Integer> saved = sharedPreference.getFavorites(context);
		assertEquals(10, saved.size());
		for (int i = 0; i < 10; i++) {
			// Rows follow the saved order, each "Friend <position> ", where the trailing space is
			// the separator before an empty number.
			assertEquals("Friend " + saved.get(i) + " ", shown.get(i));
		}
		assertNextTimeAhead();
	}

	@Test
	public void reopenBeforeTheStoredTimeShowsTheSavedFavorites() throws Exception {
		whatsApp(12);
		List<String> first = shown(open());
		List<Integer> saved = sharedPreference.getFavorites(context);
		Date next = sharedPreference.getNextRefreshTime(context);
		// A second open before the stored time must change nothing: not the rows, the favorites or
		// the refresh time.
		assertEquals(first, shown(open()));
		assertEquals(saved, sharedPreference.getFavorites(context));
		assertEquals(next, sharedPreference.getNextRefreshTime(context));
	}

	@Test
	public void reopenAfterTheStoredTimeRotatesOneNewContactIn() throws Exception {
		whatsApp(12);
		sharedPreference.saveFavorites(context, Arrays.asList(4, 7, 2));
		// A refresh time one second past forces a rotation on this open.
		sharedPreference.saveNextTime(context, new Date(System.currentTimeMillis() - 1000));
		List<String> shown = shown(open());
		List<Integer> saved = sharedPreference.getFavorites(context);
		int fresh = saved.get(0);
		assertFalse(Arrays.asList(4, 7, 2).contains(fresh));
		// One unsaved position goes in front and the last is dropped, so the size stays three: 4,
		// 7, 2 becomes fresh, 4, 7.
		assertEquals(Arrays.asList(fresh, 4, 7), saved);
		assertEquals(Arrays.asList("Friend " + fresh + " ", "Friend 4 ", "Friend 7 "), shown);
		assertNextTimeAhead();
	}

	@Test
	public void fetchContactsGivesOneBeanPerPhoneNumber() throws Exception {
		// Bob has has_phone_number 0, so his phone row 999 is expected to give no bean.
		row(ContactsContract.Contacts.CONTENT_URI, "_id", "1", "display_name", "Ann", "has_phone_number", "1");
		row(ContactsContract.Contacts.CONTENT_URI, "_id", "2", "display_name", "Bob", "has_phone_number", "0");
		row(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", "1", "data1", "+1 (555) 123-4567");
		row(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", "1", "data1", "555 0001", "photo_thumb_uri", "content://photo/1");
		row(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", "2", "data1", "999");
		ListContactFragment fragment = open();
		fragment.listContact.clear();
		fragment.fetchContacts();
		List<String> beans = new ArrayList<String>();
		for (ContactBean contactBean : fragment.listContact) {
			beans.add(contactBean.getName() + " " + contactBean.getPhoneNumber() + " " + contactBean.getContactUrl());
		}
		// Numbers keep only digits, so "+1 (555) 123-4567" gives 15551234567, and a row without
		// photo_thumb_uri gives an empty URL.
		assertEquals(Arrays.asList("Ann 15551234567 ", "Ann 5550001 content://photo/1"), beans);
	}

	@Test
	public void errorPaths() throws Exception {
		// No WhatsApp contact, though favorites were saved: an empty list.
		sharedPreference.saveFavorites(context, Arrays.asList(4, 7, 2));
		// whatsApp(0) still inserts the com.google contact, which must not be listed.
		whatsApp(0);
		assertEquals(0, shown(open()).size());

		// The user leaves before the contacts are loaded: they are picked and saved all the same.
		whatsApp(12);
		// A task blocked on this latch holds AsyncTask's serial executor, so the fetch queued by
		// the activity cannot start until the activity is destroyed. Counting down lets it run,
		// and idling the main looper delivers its result.
		final CountDownLatch leaving = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					leaving.await();
				} catch (InterruptedException e) {
				}
			}
		});
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		leaving.countDown();
		fetched();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, sharedPreference.getFavorites(context).size());

		// Favorites that cannot be read: a fresh random pick, saved anew.
		context.getSharedPreferences(SharedPreference.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(SharedPreference.FAVORITES, "not,numbers").commit();
		// "not,numbers" makes Integer.valueOf in getFavorites throw.
		assertEquals(10, new HashSet<String>(shown(open())).size());
		assertEquals(10, sharedPreference.getFavorites(context).size());

		// A saved position past the end of the list, as after contacts were removed: a fresh pick too.
		sharedPreference.saveFavorites(context, Arrays.asList(4, 7, 20));
		// Twelve contacts give positions 0 to 11, so 20 is out of range.
		assertEquals(10, new HashSet<String>(shown(open())).size());
	}
}
