package com.rensaza.contact;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rensaza.MainActivity;
import com.rensaza.R;

import contacts.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

// Starts MainActivity under Robolectric with the stand-in holding a few contacts and prints the
// rows that the list shows: mvn -q test -Dtest=Start. The tests use its helpers.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		whatsApp(4);
		for (String row : shown(open())) {
			System.out.println(row);
		}
	}

	// One contact of another account, then count WhatsApp ones named "Friend <position>".
	static void whatsApp(int count) {
		row(ContactsContract.RawContacts.CONTENT_URI, "contact_id", "100", "display_name", "Other", "account_type", "com.google");
		for (int i = 0; i < count; i++) {
			row(ContactsContract.RawContacts.CONTENT_URI, "contact_id", "" + i, "display_name", "Friend " + i, "account_type", "com.whatsapp");
		}
	}

	static void row(Uri uri, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	// Opens MainActivity, waits for FetchWhatsAppContacts and runs its onPostExecute on the main looper.
	static ListContactFragment open() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		fetched();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListContactFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	// Waits for the background fetch: a no-op queued behind it on AsyncTask's serial executor ends after it.
	static void fetched() throws Exception {
		FutureTask<Void> fetched = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(fetched);
		fetched.get();
	}

	// Name and number of each row, as the list's adapter draws them.
	static List<String> shown(ListContactFragment fragment) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = fragment.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, fragment.getListView());
			rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tvNumber)).getText());
		}
		return rows;
	}
}
