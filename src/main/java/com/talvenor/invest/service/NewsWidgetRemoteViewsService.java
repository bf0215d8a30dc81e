/*
 * Serves the same ListWidgetFactory as the agenda service, but constructed with the constant 1
 * instead of 0; the intent is ignored.
 */
package com.talvenor.invest.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.ListWidgetFactory;

public class NewsWidgetRemoteViewsService extends RemoteViewsService
{

	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new ListWidgetFactory(getApplicationContext(), 1));
	}

}
