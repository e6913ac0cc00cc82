/*
 * Base for commands that act on a chart fragment through dispatch; each command carries a public
 * offset and length.
 */
package app.core;

import androidx.annotation.NonNull;

import com.branotix.fenvazo.ui.chart.ChartFragment;

//******************************************************************************
public abstract class AbstractCommand
{
	public abstract void dispatch(@NonNull ChartFragment fragment);

	public int offset;
	public int length;
}
