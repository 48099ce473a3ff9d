/*
 * Values come in three groups, loading, expanding and saving, each with an in-progress value and
 * its outcomes.
 */
package com.Solvirix.newsongs;

/**
 * Where Audio542862_PlaylistManager stands with its latest request.
 */
enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
