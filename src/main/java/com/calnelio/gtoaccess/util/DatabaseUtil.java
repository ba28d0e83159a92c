/*
 * Static helpers that write site rows and device local data through DbAsyncQueryHandler. Each
 * builds ContentValues, sometimes adds a filler callback for extra columns, and passes a listener
 * that only logs the outcome. Updates and deletes select rows by user_guid and site_guid, with
 * arguments bound in that order. Calls return at once, and results appear only in the log.
 */
package com.calnelio.gtoaccess.util;

import android.content.ContentValues;
import android.util.Log;

import app.api.site.Site2;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

public class DatabaseUtil
{
  /**
   * The email argument is bound to user_guid and siteId to site_guid; a result above 0 means at
   * least one row was deleted.
   */
  public static void deleteSiteConfiguration( final String siteId, final String email )
  {
    final String[] selectionArgs = { email, siteId };
    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( final long result )
      {
      }

      @Override
      public void onOperationCompleteBackground( final long result )
      {
        Log.d( "DatabaseUtil", "Database: delete onOperationComplete: result = " + result );
        if( result > 0 )
        {
          Log.d( "DatabaseUtil", "Database: deleted site " + siteId + " from database" );
        }
      }
    });
    queryHandler.operate( "delete", null, "user_guid = ? AND site_guid = ?", selectionArgs );
  }

  public static void saveSiteConfiguration( final String userId, final Site site )
  {
    ContentValues values = new ContentValues();
    values.put( "site_guid", site.getSiteId() );
    values.put( "user_guid", userId );
    values.put( "site_name", site.getSiteName() );
    values.put( "site_order", site.getOrder() );
    values.put( "sequence_number", site.getSequenceNumber() );

    // The configuration text is added through the filler callback, not put directly. When the
    // configuration is null, no configuration column is supplied.
    final Site2 siteConfiguration = site.getSiteConfiguration();
    DbAsyncQueryHandler.AsyncOperationContentValuesFiller operationContentValuesFiller = new DbAsyncQueryHandler.AsyncOperationContentValuesFiller()
    {
      @Override
      public void fillContentValues( final ContentValues values )
      {
        if( siteConfiguration != null )
        {
          values.put( "configuration", siteConfiguration.toText() );
        }
      }
    };

    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( operationContentValuesFiller, new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( final long rowId )
      {
      }

      @Override
      public void onOperationCompleteBackground( final long rowId )
      {
        Log.d( "DatabaseUtil", "Database: insert onOperationComplete: rowId = " + rowId );
        if( rowId > 0 )
        {
          Log.d( "DatabaseUtil", "Database: inserted site " + site.getSiteName() + " into database" );
        }
      }
    });
    // A rowId above 0 counts as a successful insert in the background log.
    queryHandler.operate( "insert", values, null, null );
  }

  /**
   * Only the local_device_data column is written, as JSON built by DeviceManager in the filler.
   * The logged-in user is bound to user_guid and deviceGuid to site_guid. This goes through
   * operateHomeDevice rather than operate.
   */
  public static void updateDeviceLocalData( final String deviceGuid, final String gdoAgoGeGuid, final List<HomeDeviceLocalData> localData )
  {
    ContentValues values = new ContentValues();
    final String [] selectionArgs = { GtoApplication.getLoggedInUserId(), deviceGuid };

    DbAsyncQueryHandler.AsyncOperationContentValuesFiller operationContentValuesFiller = new DbAsyncQueryHandler.AsyncOperationContentValuesFiller()
    {
      @Override
      public void fillContentValues( final ContentValues values )
      {
          // The local data is turned into JSON inside the filler callback.
          values.put("local_device_data", DeviceManager.getInstance().toJSONString(deviceGuid,localData));
      }
    };

    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( operationContentValuesFiller, new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( long result )
      {
        Log.d( "DatabaseUtil", "Database: Update onOperationComplete: result = " + result );
      }

      @Override
      public void onOperationCompleteBackground( long result )
      {
        Log.d( "DatabaseUtil", "Database: Update onOperationComplete: result = " + result );
      }
    });
    queryHandler.operateHomeDevice("update", values, "user_guid = ? AND site_guid = ?", selectionArgs );
  }

  /**
   * Always writes name and sequence number. The configuration text is added through the filler
   * only when it is non-null, so a null configuration leaves that column out of the update.
   */
  public static void updateSiteConfiguration( final String siteId, final String siteName, final long sequenceNumber, final Site2 siteConfiguration )
  {
    ContentValues values = new ContentValues();
    values.put( "site_name", siteName );
    values.put( "sequence_number", sequenceNumber );
    // The row owner is the currently logged-in user, not a parameter.
    final String [] selectionArgs = { GtoApplication.getLoggedInUserId(), siteId };

    DbAsyncQueryHandler.AsyncOperationContentValuesFiller operationContentValuesFiller = new DbAsyncQueryHandler.AsyncOperationContentValuesFiller()
    {
      @Override
      public void fillContentValues( final ContentValues values )
      {
        if( siteConfiguration != null )
        {
          values.put( "configuration", siteConfiguration.toText() );
        }
      }
    };

    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( operationContentValuesFiller, new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( final long result )
      {
        Log.d( "DatabaseUtil", "Database: update onOperationComplete: result = " + result );
      }

      @Override
      public void onOperationCompleteBackground( final long result )
      {
        Log.d( "DatabaseUtil", "Database: update onOperationComplete: result = " + result );
        if( result > 0 )
        {
          Log.d( "DatabaseUtil", "Database: updated site " + siteName + " in database" );
        }
      }
    });
    queryHandler.operate( "update", values, "user_guid = ? AND site_guid = ?", selectionArgs );
  }

  /**
   * The favourite flag is stored as 1 or 0. site_guid and user_guid are written with the same
   * values the selection matches, so they do not change.
   */
  public static void updateSiteFavorite( final Site site )
  {
    ContentValues values = new ContentValues();
    values.put( "site_guid", site.getSiteId() );
    values.put( "user_guid", GtoApplication.getLoggedInUserId() );
    values.put( "site_favorite", site.isFavorited()? 1 : 0 );
    final String [] selectionArgs = { GtoApplication.getLoggedInUserId(),  site.getSiteId() };

    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( final long result )
      {
      }

      @Override
      public void onOperationCompleteBackground( final long result )
      {
        Log.d( "DatabaseUtil", "Database: update onOperationComplete: result = " + result );
        if( result > 0 )
        {
          Log.d( "DatabaseUtil", "Database: updated site " + site.getSiteName() + " to favorite " + site.isFavorited() + " in database" );
        }
      }
    });
    queryHandler.operate( "update", values, "user_guid = ? AND site_guid = ?", selectionArgs );
  }

  /**
   * Updates only site_order for the logged-in user's row of this site; the key columns are
   * rewritten with their matched values.
   */
  public static void updateSiteOrder( final Site site )
  {
    ContentValues values = new ContentValues();
    values.put( "site_guid", site.getSiteId() );
    values.put( "user_guid", GtoApplication.getLoggedInUserId() );
    values.put( "site_order", site.getOrder() );
    final String [] selectionArgs = { GtoApplication.getLoggedInUserId(),  site.getSiteId() };

    DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler( new DbAsyncQueryHandler.AsyncOperationListener()
    {
      @Override
      public void onOperationComplete( final long result )
      {
      }

      @Override
      public void onOperationCompleteBackground( final long result )
      {
        Log.d( "DatabaseUtil", "Database: update onOperationComplete: result = " + result );
        if( result > 0 )
        {
          Log.d( "DatabaseUtil", "Database: updated site " + site.getSiteName() + " to order " + site.getOrder() + " in database" );
        }
      }
    });
    queryHandler.operate( "update", values, "user_guid = ? AND site_guid = ?", selectionArgs );
  }
}
