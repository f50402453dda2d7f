/*
 * Picks up to ten contacts from the device's WhatsApp-account raw contacts and lists them, saving
 * the chosen positions through SharedPreference so the same picks come back on later views.
 * onViewCreated compares the current time with a stored next-refresh time to decide whether a
 * refresh is due, then starts FetchWhatsAppContacts. That task fills listContact off the main
 * thread, then on the main thread turns saved or new random positions into randomContact, which
 * ContactAdapter shows. A due refresh puts one new position first and drops the last saved one;
 * otherwise the saved picks are shown unchanged.
 */
package com.rensaza.contact;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.rensaza.R;
import com.rensaza.SharedPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ListContactFragment extends ListFragment {
	/**
	 * Filled in the background by doInBackground; positions into it are what the favorites store.
	 */
	List<ContactBean> listContact = new ArrayList<ContactBean>();
	/**
	 * The shown subset, in the order of the positions that produced it; ContactAdapter reads only
	 * this list.
	 */
	List<ContactBean> randomContact = new ArrayList<ContactBean>();
	/**
	 * Positions into listContact, kept distinct by both pick paths so no contact is shown twice.
	 */
	List<Integer> listSelected = new ArrayList<Integer>();
	
	SharedPreference sharedPreference;
	Context context;
	/**
	 * Set only when the stored due time has passed, and cleared again in onPostExecute, so one due
	 * time causes at most one rotation.
	 */
	boolean needToRefresh = false;
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		sharedPreference = new SharedPreference();
		// The load below reads and saves through the application context, which stays when the user
		// leaves before it ends.
		context = getActivity().getApplicationContext();
		Date prevRefreshDate = sharedPreference.getNextRefreshTime(getActivity());
		Date currentDate = new Date();
		Log.e("", "1 : " + prevRefreshDate + "  -----  " + currentDate);
		if (currentDate.after(prevRefreshDate)){
			Random r = new Random();
			// nextInt(10) gives 0 to 9, so the next refresh falls 3 to 12 hours ahead; a draw of 5
			// at 14:00 gives 22:00.
			int NextHour = 3 + r.nextInt(10);
			try{
				Log.e("", "Random Hour : " + NextHour);
				Log.e("", "Current Time : " + currentDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDate);
				cal.add(Calendar.HOUR, NextHour);
				Log.e("", "Next Time : " + cal.getTime());
				
				needToRefresh = true;
				sharedPreference.saveNextTime(getActivity(), cal.getTime());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs on every view creation, whether or not a refresh is due; without a refresh it only
		// reloads the saved picks.
		FetchWhatsAppContacts fetchWhatsAppContacts = new FetchWhatsAppContacts();
		fetchWhatsAppContacts.execute();

	}

	@SuppressLint("InlinedApi")
	public void fetchWhatsAppContacts() {
		// Only ids and names are read, so every bean built here has an empty number and photo URI,
		// and the adapter shows the default badge image.
		Cursor contactsCursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.CONTACT_ID,
						ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY },
				ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?",
				new String[] { "com.whatsapp" }, null);

		int nameidx = contactsCursor
				.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
		while (contactsCursor.moveToNext()) {
			int Id = contactsCursor.getInt(contactsCursor
					.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			String name = contactsCursor.getString(nameidx);
			ContactBean contactBean = new ContactBean(Id, name, "", "");
			listContact.add(contactBean);

		}
		contactsCursor.close();

	}

	/**
	 * Builds one bean per phone number, so a contact with two numbers is added twice, under the
	 * same id.
	 */
	public void fetchContacts() {
		String phoneNumber = null;

		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String _ID = ContactsContract.Contacts._ID;
		String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
		String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

		Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

		ContentResolver contentResolver = getActivity().getContentResolver();

		Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null,
				null);

		// Loop for every contact in the phone
		if (cursor.getCount() > 0) {

			while (cursor.moveToNext()) {

				String contact_id = cursor.getString(cursor
						.getColumnIndex(_ID));
				String name = cursor.getString(cursor
						.getColumnIndex(DISPLAY_NAME));

				int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor  
						.getColumnIndex(HAS_PHONE_NUMBER)));

				if (hasPhoneNumber > 0) {

					// Query and loop for every phone number of the contact
					Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null,
							Phone_CONTACT_ID + " = ?",
							new String[] { contact_id }, null);

					while (phoneCursor.moveToNext()) {
						phoneNumber = phoneCursor.getString(phoneCursor
								.getColumnIndex(NUMBER));
						// Strips formatting so only digits and other characters remain, for
						// example "+1 (234) 56-78" becomes "12345678".
						phoneNumber = phoneNumber.trim().replace("(", "")
								.replace(")", "").replace(" ", "")
								.replace("+", "").replace("-", "");

						// A null thumbnail becomes "" so the adapter's isEmpty check picks the
						// default image.
						String photo_thumb_uri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
						photo_thumb_uri = photo_thumb_uri == null ? ""
								: photo_thumb_uri;
						int Id = Integer.valueOf(contact_id);
						ContactBean contactBean = new ContactBean(Id, name,
								phoneNumber, photo_thumb_uri);
						listContact.add(contactBean);

					}

					phoneCursor.close();
				}

			}

		}
		cursor.close();
	}

	class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return randomContact.size();
		}

		@Override
		public Object getItem(int position) {
			return randomContact.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row already carries its ViewHolder as a tag, which avoids repeated
			// findViewById lookups.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.row_contact, null);

				viewHolder = new ViewHolder();
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewHolder.tvNumber = (TextView) convertView
						.findViewById(R.id.tvNumber);
				viewHolder.ivContactProfile = (QuickContactBadge) convertView
						.findViewById(R.id.ivContactImage);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ContactBean contactBean = (ContactBean) getItem(position);

			viewHolder.tvName.setText(contactBean.getName());
			viewHolder.tvNumber.setText(contactBean.getPhoneNumber());
			if (!TextUtils.isEmpty(contactBean.getContactUrl())) {
				viewHolder.ivContactProfile.setImageURI(Uri.parse(contactBean
						.getContactUrl()));
			} else {
				viewHolder.ivContactProfile.setImageToDefault();
			}
			return convertView;

		}
	}

	class ViewHolder {
		TextView tvName;
		TextView tvNumber;
		ImageView ivSelection;
		QuickContactBadge ivContactProfile;
	}

	public class FetchWhatsAppContacts extends
			AsyncTask<Void, Void, List<ContactBean>> {

		@Override
		protected List<ContactBean> doInBackground(Void... params) {
			// Cleared first so a task run again on the same fragment does not append duplicates.
			listContact.clear();
			fetchWhatsAppContacts();
			return listContact;
		}

		@Override
		protected void onPostExecute(List<ContactBean> result) {
			super.onPostExecute(result);

			// n is the smaller of 10 and the contact count; with no contacts n is 0 and max is -1.
			int n = 10;
			if (listContact.size() < 10) {
				n = listContact.size();
			}
			// With no contacts, any saved position is at least 0 and so above max, so the saved
			// list is cleared and the fresh-pick loop ends at once with n at 0.
			int min = 0, max = listContact.size() - 1;

			randomContact.clear();
			listSelected.clear();
			try{
				// If reading fails, listSelected stays the empty list cleared just above, so a
				// fresh set is picked.
				listSelected = sharedPreference.getFavorites(context);
			}catch (Exception e) {
				e.printStackTrace();
			}
			// A saved position past the end of listContact, as after contacts were removed, also leads there.
			if (listSelected.size() > 0 && Collections.max(listSelected) > max) {
				listSelected.clear();
			}
			if (listSelected.size() > 0) {
				// Pick a new index not yet selected; give up refreshing after 10 tries
				Random r = new Random();
				int newIndexCounter = 0;
				int newIndex;
				// Draws until it finds a position not already saved; the eleventh draw breaks out
				// and cancels the refresh, so a full or near-full list keeps its picks.
				do {
					newIndex = min + r.nextInt(max - min + 1);
					newIndexCounter++;
					if (newIndexCounter > 10){
						needToRefresh = false;
						break;
					}
				} while (listSelected.contains(newIndex));
				List<Integer> tempSelected = new ArrayList<Integer>();
				// The result keeps the saved size, so the shown count does not grow even if more
				// contacts exist now.
				for (int i = 0; i < listSelected.size(); i++) {

					if (needToRefresh) {
						// Put the new index first and shift the saved ones down
						if (i == 0) {
							tempSelected.add(newIndex);
						} else {
							// Shifting by one drops the last saved position, for example saved [4,
							// 7, 2] with new index 9 becomes [9, 4, 7].
							tempSelected.add(listSelected.get(i-1));
						}
					} else {
						tempSelected.add(listSelected.get(i));
					}
					randomContact.add(listContact.get(tempSelected.get(i)));
				}
				sharedPreference.saveFavorites(context, tempSelected);
			} else {
				// Loops until n distinct positions are found; duplicate draws are skipped, and
				// since n is at most the contact count the loop can finish.
				while (!(randomContact.size() == n)) {
					Random r = new Random();
					int random_int = min + r.nextInt(max - min + 1);

					if (!listSelected.contains(random_int)) {
						listSelected.add(random_int);
						randomContact.add(listContact.get(random_int));
					}
				}
				sharedPreference.saveFavorites(context, listSelected);
			}
			// Done for this due time: a view made again in this fragment shows the saved picks.
			needToRefresh = false;
			Log.e("", "CD ::  " + randomContact.size());
			setListAdapter(new ContactAdapter());
		}
	}
}
