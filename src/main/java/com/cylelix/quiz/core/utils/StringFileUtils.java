package com.cylelix.quiz.core.utils;

import java.io.File;

/**
 * String path helpers; separators are matched with the platform File.separator.
 */
public class StringFileUtils
{
	/**
	 * Return file path without extension
	 *
	 * @return File path without extension, empty string if pathname is null,
	 * has no extension or starts with its only dot
	 */
	public static final String fileWithoutExtension(final String pathname)
	{
		if (pathname == null)
		{
			return "";
		}
		// "dir/a.b.txt" gives "dir/a.b". ".profile" gives "" because its only dot is at index 0. A
		// dot in a directory name counts too: "dir.v/file" gives "dir".
		final int index = pathname.lastIndexOf(".");
		return index == -1 || index == 0 ? "" : pathname.substring(0, index);
	}

	/**
	 * Return file path from File without extension
	 *
	 * @return File path without extension, empty string if it has no extension
	 */
	public static final String fileWithoutExtension(final File file)
	{
		return fileWithoutExtension(file.getPath());
	}

	/**
	 * Return the part of pathname after its last separator<br/>
	 * If pathname is null return empty string<br/>
	 * If pathname has no separator, return it unchanged<br/>
	 * If pathname ends with a separator, return empty string
	 *
	 * @return pathname basename, empty string if pathname is null
	 */
	public static final String fileBasename(final String pathname)
	{
		String res = "";
		if (pathname == null)
		{
			res = "";
		}
		else
		{
			// With "/" as separator: "a/b/c.txt" gives "c.txt" and "a/b/" gives "".
			int index = pathname.lastIndexOf(File.separator);
			if (index == -1)
			{
				res = pathname;
			}
			else if (index + 1 >= pathname.length())
			{
				res = "";
			}
			else
			{
				res = pathname.substring(index + 1);
			}
		}

		return res;
	}

	/**
	 * Return the part of file's pathname after its last separator<br/>
	 * If pathname has no separator, return it unchanged<br/>
	 * If pathname ends with a separator, return empty string
	 *
	 * @return file basename
	 */
	public static final String fileBasename(final File file)
	{
		return fileBasename(file.getPath());
	}

	/**
	 * Return the part of pathname before its last separator<br/>
	 * If pathname is null return empty string<br/>
	 * If pathname has no separator, or only a leading one, return it unchanged
	 *
	 * @return file directory, empty string if pathname is null
	 */
	public static final String fileDirname(final String pathname)
	{
		String res = "";
		if (pathname == null)
		{
			res = "";
		}
		else
		{
			int index = pathname.lastIndexOf(File.separator);
			// "a/b/c.txt" gives "a/b". Both "/c.txt" and "c.txt" come back whole.
			if (index == -1 || index == 0)
			{
				res = pathname;
			}
			else
			{
				res = pathname.substring(0, index);
			}
		}

		return res;
	}

	/**
	 * Return the part of file's pathname before its last separator<br/>
	 * If pathname has no separator, or only a leading one, return it unchanged
	 *
	 * @return file directory
	 */
	public static final String fileDirname(final File file)
	{
		return fileDirname(file.getPath());
	}

	/**
	 * Returns the text after the last dot, or "" if there is no dot or the dot is last. "a.tar.gz"
	 * gives "gz", and "dir.d/file" gives "d/file".
	 */
	public static final String fileExtension(final String filename)
	{
		if (filename == null)
		{
			return "";
		}
		final int index = filename.lastIndexOf(".");
		return index == -1 || index + 1 >= filename.length() ? "" : filename.substring(index + 1);
	}

	public static final String fileExtension(final File file)
	{
		return fileExtension(file.getPath());
	}
}
