/*
 * Wraps a string-to-string map that starts either empty or parsed from JSON by Gson, lets callers
 * read and set entries, and turns it back into UTF-8 JSON bytes. A failed parse leaves the map
 * null and keeps the exception, which isNull and getError expose, so callers check isNull before
 * reading values.
 */
package ro.fentara.forddashcam.utils.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

import ro.fentara.forddashcam.app.Logs;
import com.fo.ion.ble_library.utils.UsesCustomNull;
import ro.fentara.forddashcam.utils.data_util.String_uil;

public class NSDictionary implements UsesCustomNull
{
	private HashMap<String, String> dictionary = null;
	private Exception error = null;


	public NSDictionary()
	{
		dictionary = new HashMap<>();
	}

	public NSDictionary(String jsonData)
	{
		final Type hMapType = new TypeToken<HashMap<String, String>>()
		{
		}.getType();

		try
		{
			dictionary = new Gson().fromJson(jsonData, hMapType);
		}
		catch (Exception e)
		{
			error = e;
			e.printStackTrace();
		}
	}

	public String objectForKey(String key)
	{
		String val = null;

		try
		{
			// If parsing failed the map is null; the resulting exception is swallowed and null is
			// returned, the same as for an absent key.
			val = dictionary.get(key);
		}
		catch (Exception e)
		{
		}

		return val;
	}

	public void setValue(final String value, final String key)
	{
		try
		{
			// If parsing failed the map is null, so the put fails and the value is dropped with
			// only a stack trace.
			dictionary.put(key, value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public byte[] dataWithJSON()
	{
		Set<String> set = dictionary.keySet();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		Boolean bFirst = Boolean.TRUE;

		// Each entry becomes "key":"value" in HashMap iteration order, so a map {a=1, b=2} gives
		// {"a":"1","b":"2"}; a null value appears as the bare text null inside the quotes.
		for (String key : set)
		{
			// Comparing references works because bFirst only ever holds the Boolean.TRUE or
			// Boolean.FALSE constants; a comma goes before every entry except the first.
			if (bFirst == Boolean.FALSE)
				strBuilder.append(",");

			bFirst = Boolean.FALSE;

			try
			{
				strBuilder.append("\"" + key + "\":\"" + dictionary.get(key) + "\"");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		strBuilder.append("}");
		Logs.v("NSDictionary", "dataWithJSON()________: JSON String = " + strBuilder.toString());
		return String_uil.encodeUTF8(strBuilder.toString());
	}

    //=======================================================================
	//=========== BEGIN: Used to manage easily NULL response values =========

	/** Use this to determine if this object is NULL, i.e. if parsing the JSON data failed.
	 * Check it before using the dictionary's values. */

	@Override
	final public boolean isNull()
	{
		// True only when the JSON constructor caught an exception; the no-argument constructor
		// never sets error.
		return getError() != null;
	}

	public Exception getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return "NSDictionary:" +
		">>>>>>>>>>> " + "\njsonObject: " + dictionary +  "\nerror: " + error + "\nisNull: " + isNull() + "<<<<<<<<<<<<<<<<<<<<<<<<<\n";
	}
	//=========== END: Used to manage easily NULL response values ===========
	//=======================================================================

}
