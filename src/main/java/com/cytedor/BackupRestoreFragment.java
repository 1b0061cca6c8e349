/*
 * Copies the app's "MyJournal" SQLite database to and from documents the user picks, and writes
 * its entries out as plain text or CSV. Each of the four buttons opens a system document picker
 * with its own request code, and onActivityResult sends the returned Uri to the matching static
 * method. Those methods open streams through the content resolver, report success or the exception
 * message in a toast, and share no state, so any caller with a Context can use them.
 */
package com.cytedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BackupRestoreFragment extends Fragment
{
	// Backs up the database.

	public static void backupDatabase(Context context, Uri filename)
	{
		try
		{
			// Create the input stream.

			InputStream inputStream = context.getContentResolver().openInputStream(Uri.fromFile(context.getDatabasePath("MyJournal")));

			// Copies in chunks of at most 8192 bytes; available() only estimates what can be read
			// without blocking, so the loop keeps reading until read returns -1 rather than
			// relying on one read.
			int buffersize = Math.min(inputStream.available(), 8192);

			byte[] buffer = new byte[buffersize];

			// Create the output stream.

			OutputStream outputStream = context.getContentResolver().openOutputStream(filename, "wt");

			// Copy the database.

			int bytesread;

			while((bytesread = inputStream.read(buffer, 0, buffersize))!= -1)
			{
				// Writes only bytesread bytes, since the last read can fill just part of the
				// buffer.
				outputStream.write(buffer, 0, bytesread);
			}

			outputStream.close();

			inputStream.close();

			MainActivity.showToast(context, "Database backup completed.");
		}
		catch (Exception ex)
		{
			MainActivity.showToast(context, ex.getMessage());
		}
	}

	// Exports the journal entries to a CSV file.

	public static void exportCsv(Context context, Uri filename)
	{
		try
		{
			// Get all the entries in the database.

			JournalDatabaseHelper db = new JournalDatabaseHelper(context);

			ArrayList<JournalEntry> entries = db.getAllEntries();

			// With no entries nothing is opened or written, but the completion toast below is
			// still shown.
			if (!entries.isEmpty())
			{
				// Create the output stream.

				OutputStream outputStream = context.getContentResolver().openOutputStream(filename, "wt");

				// Write the entries.

				for (JournalEntry entry: entries)
				{
					String data = "";

					// Compares by reference with the first list element, so every entry after the
					// first starts on a new line and the file ends without a line break, e.g. two
					// entries give "d1","t1","c1" then a newline then "d2","t2","c2".
					if (entry != entries.get(0))
					{
						data += "\n";
					}

					// Columns are date, title and content, each wrapped in double quotes, with any
					// double quote inside doubled.
					data += "\"" + entry.date + "\",\"" + entry.title.replace("\"", "\"\"") + "\",\"" + entry.content.replace("\"", "\"\"") + "\"";

					// getBytes() with no argument encodes with the platform default charset.
					outputStream.write(data.getBytes());
				}

				outputStream.close();
			}

			MainActivity.showToast(context, "Database export completed.");
		}
		catch (Exception ex)
		{
			MainActivity.showToast(context, ex.getMessage());
		}
	}

	// Exports the journal entries to a text file.

	public static void exportTxt(Context context, Uri filename)
	{
		try
		{
			// Get all the entries in the database.

			JournalDatabaseHelper db = new JournalDatabaseHelper(context);

			ArrayList<JournalEntry> entries = db.getAllEntries();

			if (!entries.isEmpty())
			{
				// Create the output stream.

				OutputStream outputStream = context.getContentResolver().openOutputStream(filename, "wt");

				// Write the entries.

				for (JournalEntry entry: entries)
				{
					String data = "";

					// Entries are separated by one blank line; each block is three lines in the
					// order date, title, content.
					if (entry != entries.get(0))
					{
						data += "\n\n";
					}

					data += entry.date + "\n" + entry.title + "\n" + entry.content;

					outputStream.write(data.getBytes());
				}

				outputStream.close();
			}

			MainActivity.showToast(context, "Database export completed.");
		}
		catch (Exception ex)
		{
			MainActivity.showToast(context, ex.getMessage());
		}
	}

	// Restores the database.

	public static void restoreDatabase(Context context, Uri filename)
	{
		try
		{
			// Create the input stream.

			InputStream inputStream = context.getContentResolver().openInputStream(filename);

			// Uses the same chunked copy as backupDatabase.
			int buffersize = Math.min(inputStream.available(), 8192);

			byte[] buffer = new byte[buffersize];

			// Restore the database.

			boolean firstchunk = true;

			FileOutputStream outputStream = null;

			int bytesread;

			while((bytesread = inputStream.read(buffer, 0, buffersize))!=-1)
			{
				// Check the SQLite header on the first chunk.

				if (firstchunk)
				{
					// Only the first chunk is checked: it must begin with the "SQLite format" text
					// of the SQLite file header before the live database is opened for writing;
					// otherwise the method returns after a toast and the existing database is left
					// untouched.
					if(new String(buffer, StandardCharsets.UTF_8).startsWith("SQLite format"))
					{
						// Opening the FileOutputStream truncates the current database file, which
						// is why it happens only after the header check passes.
						outputStream = new FileOutputStream(context.getDatabasePath("MyJournal"));
					}
					else
					{
						MainActivity.showToast(context, "Invalid database file.");

						inputStream.close();

						return;
					}

					firstchunk = false;
				}

				outputStream.write(buffer, 0, bytesread);
			}

			// Stays null when the input yields no bytes, since the loop body never runs.
			if (outputStream != null)
			{
				outputStream.close();
			}

			MainActivity.showToast(context, "Database restore completed.");
		}
		catch (Exception ex)
		{
			MainActivity.showToast(context, ex.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Calls the super().

		super.onActivityResult(requestCode, resultCode, data);

		// Check the result code.

		if (resultCode == Activity.RESULT_OK)
		{
			// These codes match those passed to startActivityForResult in onCreateView: 1 backup,
			// 2 restore, 3 text export, 4 CSV export.
			if (requestCode == 1)
			{
				if (data != null)
				{
					backupDatabase(requireContext(), data.getData());
				}
			}
			else if (requestCode == 2)
			{
				if (data != null)
				{
					restoreDatabase(requireContext(), data.getData());
				}
			}
			else if (requestCode == 3)
			{
				if (data != null)
				{
					exportTxt(requireContext(), data.getData());
				}
			}
			else if (requestCode == 4)
			{
				if (data != null)
				{
					exportCsv(requireContext(), data.getData());
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create the view.

		View root = inflater.inflate(R.layout.fragment_backuprestore, container, false);

		// Get the views.

		Button buttonBackup = root.findViewById(R.id.btnBackup);

		Button buttonRestore = root.findViewById(R.id.btnRestore);

		Button buttonExportTxt = root.findViewById(R.id.btnExportTxt);

		Button buttonExportCsv = root.findViewById(R.id.btnExportCsv);

		// Add the event handlers.

		buttonBackup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_CREATE_DOCUMENT lets the user choose where to create a new file,
				// suggesting the name MyJournal.db; the chosen Uri comes back in onActivityResult
				// under code 1.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MyJournal.db");

				startActivityForResult(intent, 1);
			}
		});

		buttonRestore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");

				// Restore picks an existing file of any type through a chooser; the picker does
				// not check its contents, restoreDatabase does.
				startActivityForResult(Intent.createChooser(intent, "Please select database file"), 2);
			}
		});

		buttonExportTxt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MyJournal.txt");

				startActivityForResult(intent, 3);
			}
		});

		buttonExportCsv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MyJournal.csv");

				startActivityForResult(intent, 4);
			}
		});

		return root;
	}
}
