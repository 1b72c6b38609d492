/*
 * Answer model that adds ORDER BY clauses for sorting answers by caption in descending order or by
 * position in ascending order.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class Answer extends AbstractAnswer
{
    public Answer()
    {
        // default constructor should stay public
        super();
    }

    public Answer(Cursor cursor)
    {
        super(cursor);
    }

    public Answer(ContentValues contentValues)
    {
        super(contentValues);
    }

    public Answer(Map<String, Object> object)
    {
        super(object);
    }
    
    /**
     * The returned strings are bare ORDER BY fragments, without the keyword.
     */
    public static String captionOrderByClause()
    {
        return "caption DESC";
    }
    
    public static String positionOrderByClause()
    {
        return "position ASC";
    }
}
