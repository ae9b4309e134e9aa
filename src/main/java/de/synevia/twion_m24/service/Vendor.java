/*
 * Loads vendor rows from the local SQLite table "vendors" into Vendor objects and formats their
 * fields for display. The three static loaders follow one pattern: open a readable database
 * through Persistence, query the COLUMNS projection, copy each cursor row into a new Vendor by
 * column index, choose the state column from the Settings language, then close the cursor and the
 * database in finally. The two area loaders split the table by whether region is DE and return at
 * most MAX_MARKERS rows, while the id lookup returns one vendor or null. compareTo orders vendors
 * by the first word of their state.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.synevia.twion_m24.common.Persistence;
import de.synevia.twion_m24.helpers.Settings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class Vendor implements Comparable
{

	private static final int E6 = 1000000;
	/**
	 * Kept as a String because SQLiteDatabase.query takes its LIMIT clause as text.
	 */
	private static final String MAX_MARKERS = "200";

	/**
	 * The loaders read cursor values by position in this array, so index 3 is displayname and 16
	 * and 17 are lat and lon; reordering or inserting a column shifts every read below.
	 */
	private static final String[] COLUMNS = { "_id", "salutation", "name", "displayname", "city", "street", "zip", "state_de", "state_en", "state_fr", "state_nl", "region", "phone", "fax", "email", "url", "lat", "lon" };

	private String mSalutation;
	private String mName;
	private String mCity;
	private String mStreet;
	private String mZip;
	private String mState;
	private String mRegion;
	private String mPhone;
	private String mFax;
	private String mEmail;
	private String mUrl;
	private LatLng mLocation;

	private int mId;


	/**
	 * Returns an empty list when no row matches. If an exception is raised while rows are read,
	 * the catch prints it and the rows already added are still returned.
	 */
	public static ArrayList<Vendor> loadGermanVendorsInArea(LatLngBounds bounds, Context ctx)
	{
		SQLiteDatabase db = null;
		Cursor cur = null;
		ArrayList<Vendor> list = new ArrayList<Vendor>();
		try
		{
			db = Persistence.getDb(ctx).getReadableDatabase();
			if(bounds != null)
			{
				// Locale.ROOT keeps a dot as the decimal separator, so a latitude of 52.5 becomes
				// "52.500000" and not a comma form that SQL would misread. BETWEEN needs its lower
				// bound first, so bounds whose west longitude is greater than the east one match
				// no rows.
				String filter = String.format(Locale.ROOT
						, "(lat BETWEEN %f AND %f) AND (lon BETWEEN %f AND %f) AND region = 'DE'"
						, (float) bounds.southwest.latitude, (float) bounds.northeast.latitude
						, (float) bounds.southwest.longitude, (float) bounds.northeast.longitude);

				// Without an ORDER BY, SQLite decides which rows fill the 200-row limit when more
				// match.
				cur = db.query("vendors", COLUMNS, filter, null, null, null, null, MAX_MARKERS);
			}
			else
			{
					cur = db.query("vendors", COLUMNS, "region = 'DE'", null, null, null, null, MAX_MARKERS);
			}

			// moveToFirst is false on an empty result, which skips the loop and leaves the list
			// empty.
			if(cur != null && cur.moveToFirst())
			{
				do
				{
					Vendor temp = new Vendor();
					temp.setId(cur.getInt(0));
					temp.setSalutation(cur.getString(1));

					// prefer the display name, fall back to the plain name
					if(!cur.getString(3).equals(""))
					{
						temp.setName(cur.getString(3));
					}
					else
					{
						temp.setName(cur.getString(2));
					}

					temp.setCity(cur.getString(4));
					temp.setStreet(cur.getString(5));
					temp.setZip(cur.getString(6));
					// GERMAN, ENGLISH, FRENCH or DUTCH picks state_de, state_en, state_fr or state_nl.
					// Any other value leaves the state unset.
					int lang = Settings.getInstance(ctx).getLanguage();
					switch(lang)
					{
						case Settings.GERMAN:
							temp.setState(cur.getString(7));
							break;
						case Settings.ENGLISH:
							temp.setState(cur.getString(8));
							break;
						case Settings.FRENCH:
							temp.setState(cur.getString(9));
							break;
						case Settings.DUTCH:
							temp.setState(cur.getString(10));
							break;
					}
					
					temp.setRegion(cur.getString(11));
					temp.setPhone(cur.getString(12));
					temp.setFax(cur.getString(13));
					temp.setEmail(cur.getString(14));
					temp.setUrl(cur.getString(15));

					// Columns 16 and 17 are lat and lon, in the order the LatLng constructor
					// expects.
					LatLng latlng = new LatLng(cur.getDouble(16), cur.getDouble(17));
					temp.setLocation(latlng);

					list.add(temp);
				}
				while(cur.moveToNext());
				cur.close();
			}
		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			if(cur != null)
			{
				cur.close();
			}
			if(db != null)
			{
				db.close();
			}
		}
		return list;
	}

	/**
	 * Mirrors loadGermanVendorsInArea with the region test negated.
	 */
	public static ArrayList<Vendor> loadForeignVendorsInArea(LatLngBounds bounds, Context ctx)
	{
		SQLiteDatabase db = null;
		Cursor cur = null;
		ArrayList<Vendor> list = new ArrayList<Vendor>();
		try
		{
			db = Persistence.getDb(ctx).getReadableDatabase();
			if(bounds != null)
			{
				String filter = String.format(Locale.ROOT, "(lat BETWEEN %f AND %f) AND (lon BETWEEN %f AND %f)", (float) bounds.southwest.latitude, (float) bounds.northeast.latitude, (float) bounds.southwest.longitude, (float) bounds.northeast.longitude);
				// Appended after formatting, so the region literal never passes through
				// String.format.
				filter = filter.concat(" AND region != \"DE\"");
				cur = db.query("vendors", COLUMNS, filter, null, null, null, null, MAX_MARKERS);
			}
			else
			{
				// Only this unbounded query sorts, by region, so the 200 rows it keeps are the
				// first in region order.
				cur = db.query("vendors", COLUMNS, "region != \"DE\"", null, null, null, "region", MAX_MARKERS);
			}

			if(cur != null && cur.moveToFirst())
			{
				do
				{
					Vendor temp = new Vendor();
					temp.setId(cur.getInt(0));
					temp.setSalutation(cur.getString(1));

					if(!cur.getString(3).equals(""))
					{
						temp.setName(cur.getString(3));
					}
					else
					{
						temp.setName(cur.getString(2));
					}

					temp.setCity(cur.getString(4));
					temp.setStreet(cur.getString(5));
					temp.setZip(cur.getString(6));
					int lang = Settings.getInstance(ctx).getLanguage();
					switch(lang)
					{
						case Settings.GERMAN:
							temp.setState(cur.getString(7));
							break;
						case Settings.ENGLISH:
							temp.setState(cur.getString(8));
							break;
						case Settings.FRENCH:
							temp.setState(cur.getString(9));
							break;
						case Settings.DUTCH:
							temp.setState(cur.getString(10));
							break;
					}
					temp.setRegion(cur.getString(11));
					temp.setPhone(cur.getString(12));
					temp.setFax(cur.getString(13));
					temp.setEmail(cur.getString(14));
					temp.setUrl(cur.getString(15));

					LatLng latlng = new LatLng(cur.getDouble(16), cur.getDouble(17));
					temp.setLocation(latlng);

					list.add(temp);
				}
				while(cur.moveToNext());
				cur.close();
			}
		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			if(cur != null)
			{
				cur.close();
			}
			if(db != null)
			{
				db.close();
			}
		}
		return list;
	}

	/**
	 * Returns null when no row has this id or when reading fails; only the first matching row is
	 * used.
	 */
	public static Vendor getVendorById(int id, Context ctx)
	{
		SQLiteDatabase db = null;
		Cursor cur = null;
		Vendor temp = null;
		try
		{
			db = Persistence.getDb(ctx).getReadableDatabase();
			// The id goes in as a bound argument ("_id = ?") and is not formatted into the SQL
			// text.
			cur = db.query("vendors", COLUMNS, "_id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
			if(cur != null && cur.moveToFirst())
			{
				temp = new Vendor();
				temp.setId(cur.getInt(0));
				temp.setSalutation(cur.getString(1));

				if(!cur.getString(3).equals(""))
				{
					temp.setName(cur.getString(3));
				}
				else
				{
					temp.setName(cur.getString(2));
				}

				temp.setCity(cur.getString(4));
				temp.setStreet(cur.getString(5));
				temp.setZip(cur.getString(6));
				int lang = Settings.getInstance(ctx).getLanguage();
				switch(lang)
				{
					case Settings.GERMAN:
						temp.setState(cur.getString(7));
						break;
					case Settings.ENGLISH:
						temp.setState(cur.getString(8));
						break;
					case Settings.FRENCH:
						temp.setState(cur.getString(9));
						break;
					case Settings.DUTCH:
						temp.setState(cur.getString(10));
						break;
				}
				
				temp.setRegion(cur.getString(11));
				temp.setPhone(cur.getString(12));
				temp.setFax(cur.getString(13));
				temp.setEmail(cur.getString(14));
				temp.setUrl(cur.getString(15));

				LatLng latlng = new LatLng(cur.getDouble(16), cur.getDouble(17));
				temp.setLocation(latlng);

				cur.close();
			}
		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			if(cur != null)
			{
				cur.close();
			}
			if(db != null)
			{
				db.close();
			}
		}
		return temp;
	}

	/**
	 * Joins salutation and name with one space, skipping either when null or empty. Salutation S
	 * with an empty name gives "S " with a trailing space, and when both are empty the result is
	 * "".
	 */
	public String getCompanyName()
	{
		String returnVal = "";
		if(!TextUtils.isEmpty(mSalutation))
		{
			returnVal += mSalutation + " ";
		}
		if(!TextUtils.isEmpty(mName))
		{
			returnVal += mName;
		}
		return returnVal;
	}

	/**
	 * Builds "street, zip city" from the non-empty parts: street "Main 1", zip "12345" and an
	 * empty city give "Main 1, 12345 ", with the trailing space left in.
	 */
	public String getAddress()
	{
		String returnVal = "";
		if(!TextUtils.isEmpty(mStreet))
		{
			returnVal += mStreet + ", ";
		}
		if(!TextUtils.isEmpty(mZip))
		{
			returnVal += mZip + " ";
		}
		if(!TextUtils.isEmpty(mCity))
		{
			returnVal += mCity;
		}
		return returnVal;
	}

	public String getSalutation()
	{
		return mSalutation;
	}

	public void setSalutation(String salutation)
	{
		mSalutation = salutation;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getCity()
	{
		return mCity;
	}

	public void setCity(String city)
	{
		mCity = city;
	}

	public String getStreet()
	{
		return mStreet;
	}

	public void setStreet(String street)
	{
		mStreet = street;
	}

	public String getZip()
	{
		return mZip;
	}

	public void setZip(String zip)
	{
		mZip = zip;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String state)
	{
		mState = state;
	}

	public String getRegion()
	{
		return mRegion;
	}

	public void setRegion(String region)
	{
		mRegion = region;
	}

	public String getPhone()
	{
		return mPhone;
	}

	public void setPhone(String phone)
	{
		mPhone = phone;
	}
	
	/**
	 * TextUtils.isEmpty counts both null and "" as empty, so either makes this false; hasEmail and
	 * hasUrl use the same test.
	 */
	public boolean hasPhone()
	{
		return !TextUtils.isEmpty(mPhone);
	}

	public String getFax()
	{
		return mFax;
	}

	public void setFax(String fax)
	{
		mFax = fax;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}
	
	public boolean hasEmail()
	{
		return !TextUtils.isEmpty(mEmail);
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	public boolean hasUrl()
	{
		return !TextUtils.isEmpty(mUrl);
	}

	public LatLng getLocation()
	{
		return mLocation;
	}

	public void setLocation(LatLng location)
	{
		mLocation = location;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Object another)
	{
		// Only the first space-separated word of each state is compared, so "North X" and "North
		// Y" sort as equal. A vendor without a state sorts as an empty one.
		String[] lhsSplit, rhsSplit;
		// Splitting "" gives one empty element, so index 0 exists even for a null state.
		lhsSplit = (this.getState() == null ? "" : this.getState()).split(" ");
		// The cast throws ClassCastException if the argument is not a Vendor.
		rhsSplit = (((Vendor) another).getState() == null ? "" : ((Vendor) another).getState()).split(" ");

		// A new Collator for the current default locale is created on each call, so ordering
		// follows the device locale at the moment of comparison.
		Collator c = Collator.getInstance(Locale.getDefault());
		// SECONDARY strength treats letters that differ only in case as equal but still tells
		// accented letters from plain ones.
		c.setStrength(Collator.SECONDARY);
		return c.compare(lhsSplit[0], rhsSplit[0]);
	}
}
