/*
 * Answers each widget request for remote views with a ListWidgetFactory on the application
 * context, built with the constant 0; the intent is ignored.
 */
package com.talvenor.invest.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.ListWidgetFactory;

public class AgendaWidgetRemoteViewsService extends RemoteViewsService
{

	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new ListWidgetFactory(getApplicationContext(), 0));
	}

}
