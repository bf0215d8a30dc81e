/*
 * Answers each widget request for remote views with an AssetWidgetFactory built from the
 * application context and the incoming intent, so that intent's extras reach the factory.
 */
package com.talvenor.invest.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.AssetWidgetFactory;

public class AssetWidgetRemoteViewsService extends RemoteViewsService
{

	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new AssetWidgetFactory(getApplicationContext(), intent));
	}

}
