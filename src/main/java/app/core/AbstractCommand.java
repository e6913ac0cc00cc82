package app.core;

import androidx.annotation.NonNull;

import app.chart.ChartPanel;

//******************************************************************************
public abstract class AbstractCommand
{
	/**
	 * Subclasses perform their action on the given chart panel, which must not be null.
	 */
	public abstract void dispatch(@NonNull ChartPanel fragment);

	public int offset;
	public int length;
}
