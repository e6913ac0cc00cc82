/*
 * Turns one day of a TrainingPlan into ListItem rows for display. findEntry or getTodayEntry
 * locate a DayData. buildDetailItems then produces a title header, a second header unless the day
 * type is 0, and item rows for the actions with repeated groups folded, each item's text composed
 * by formatEntryText; buildSummaryItems produces only the headers. formatDistance is shared by all
 * three, and unitType, fixed at construction, feeds WorkoutTracker.minPercentOf for every
 * percentage shown.
 */
package com.fenvazo.ui.workout;

import android.content.Context;

import app.fitness.AppSettings;
import app.training.TrainingPlan;
import app.training.TrainingPlan.PlanDay;
import app.training.TrainingPlan.TrainingAction;
import app.training.TrainingPlan.DayData;
import app.util.AppUtils2;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class TrainingListBuilder {

	private Context context;
	private int unitType;
	
	/**
	 * Row kinds stored in ListItem.type, which TrainingDetailFragment's adapter compares when
	 * choosing a layout.
	 */
	public static int HEADER_TYPE = 0;
	public static int ITEM_TYPE = 1;
	
	/**
	 * Working record for one displayed row. groupSize and repeatCount stay -1 except on the
	 * summary row appended after a repeated group, and rowPosition receives the 1-based row number
	 * before formatting.
	 */
	private class EntryRow {
		TrainingAction entry;
		int groupSize;
		int repeatCount;
		int rowPosition;
		
		public EntryRow(TrainingAction entry) {
			this.entry = entry;
			groupSize = -1;
			repeatCount = -1;
			rowPosition = -1;
		}
	}
	
	/**
	 * position is -1 for headers and the 0-based item index for item rows.
	 */
	public static class ListItem {
		public int type;
		public int position;
		public String text;
		
		public ListItem(int type, int pos, String text) {
			this.type = type;
			this.position = pos;
			this.text = text;
		}
	}
	
	public TrainingListBuilder(Context context, int unitType) {
		this.context = context;
		AppSettings settings = AppSettings.getInstance(context);
		// A unitType of -1 takes the value from AppSettings; any other value is used as given.
		if (unitType == -1) {
			this.unitType = settings.getUnitType();			
		} else {
			this.unitType = unitType;
		}
	}
	
	/**
	 * Returns the text for one row, or an empty string when no case matches, skipped type 3 and 4
	 * actions included. Group summary rows are handled first. Otherwise the branch depends on
	 * actionType, boundType, and which of getValue(0), getValue(1), getValue(2), getStartLevel and
	 * getEndLevel differ from -9999. greenCheck only picks between the plain and _alt strings for
	 * progressive times.
	 */
	private String formatEntryText(int trainingType, int totalSets, EntryRow entryRow, boolean greenCheck) {
		String text = "";
		
		TrainingAction entry = entryRow.entry;
		
		// A summary row follows its groupSize member rows. With members at rows 2 and 3 the
		// summary is row 4, so the printed range is 4-2=2 to 4-1=3, with repeatCount as the
		// multiplier.
		if (entryRow.repeatCount != -1) {
			int currPos = entryRow.rowPosition;
			int posStart = currPos - entryRow.groupSize;
			text = String.format(context.getString(R.string.set_group_repeat), posStart, currPos - 1, entryRow.repeatCount);
		} else {
			
			// The text depends on the action's own type, not on the day's type
			int actionType = entry.actionType;
			
			if (actionType == 1) {
				if (entry.boundType == 0) {
					text = context.getString(R.string.easy_run);
				} else if (entry.boundType == 1) {
					if (entry.getStartLevel() != -9999 || entry.getEndLevel() != -9999) {
						text = context.getString(R.string.easy_run);
					}
				}
			} else if (actionType == 3) {				
				
				if (!entry.skipped) {
					
					// Check distance
					if (entry.getValue(2) != -9999) {
						
						// Distance is checked before time, so an action carrying both shows the
						// distance.
						String distText  = this.formatDistance(this.context, entry.getValue(2));
						
						// - - - - - Progressive - - - - -
						if (entry.boundType == 1) {
							if (entry.getStartLevel() != -9999 &&
									entry.getEndLevel() != -9999) {
								
								int startPerc = WorkoutTracker.minPercentOf((int)entry.getStartLevel(), this.unitType);
								// The end percentage drops by 1 unless the end level equals
								// exactly 100.
								int endPerc = WorkoutTracker.minPercentOf((int)entry.getEndLevel(), this.unitType) - (entry.getEndLevel()==100?0:1);
								
								text = String.format(context.getString(R.string.progressive_set_repeat), startPerc, endPerc, distText);
							}
							
						// - - - - - Set repeat - - - - -
						} else {
							text = String.format(context.getString(R.string.variable_reps_set), distText);
						}
						
					// Check Time
					} else if (entry.getValue(0) != -9999) {
					
						
						if (entry.boundType == 0) {
							long runTime = entry.getValue(0);
							// Whole minutes only, so leftover seconds are dropped and 150 becomes
							// 2.
							text = String.format(context.getString(R.string.run_time_minutes), runTime/60);
						// - - - - - Progressive - - - - -
						} else if (entry.boundType == 1) {
							
							if (entry.getStartLevel() != -9999 &&
									entry.getEndLevel() != -9999) {
								
								int startTime = (int)entry.getStartLevel();
								int endTime = (int)entry.getEndLevel();
								
								long totalTime = entry.getValue(0);
								
								// Three layouts apply. At least an hour shows hours and minutes
								// with seconds dropped (5430 gives 1 and 30). A non-whole minute
								// shows minutes and seconds (150 gives 2 and 30). Anything else
								// shows plain minutes (1800 gives 30).
								if (totalTime >= 3600) {
									
									long runTimeHours = totalTime/3600;
									long runTimeMinutes = (entry.getValue(0) % 3600)/60;
						
									int startPerc = WorkoutTracker.minPercentOf(startTime, this.unitType);
									int endPerc = WorkoutTracker.minPercentOf(endTime, this.unitType) - (entry.getEndLevel()==100?0:1);
							
									text = String.format(context.getString(greenCheck ? R.string.progressive_hour_minutes : R.string.progressive_hour_minutes_alt), startPerc, endPerc, runTimeHours, runTimeMinutes);
									
								} else if (totalTime%60 != 0) {
									
									long runTimeMinutes = entry.getValue(0) / 60;
									long runTimeSeconds = entry.getValue(0) % 60;
									
									int startPerc = WorkoutTracker.minPercentOf(startTime, this.unitType);
									int endPerc = WorkoutTracker.minPercentOf(endTime, this.unitType) - (entry.getEndLevel()==100?0:1);
							
									text = String.format(context.getString(greenCheck ? R.string.progressive_minute_seconds : R.string.progressive_minute_seconds_alt), startPerc, endPerc, runTimeMinutes, runTimeSeconds);
									
								} else {

									int startPerc = WorkoutTracker.minPercentOf(startTime, this.unitType);
									int endPerc = WorkoutTracker.minPercentOf(endTime, this.unitType) - (entry.getEndLevel() == 100 ? 0 : 1);
									long runTime = entry.getValue(0)/60;

									text = String.format(context.getString(greenCheck ? R.string.progressive_minutes : R.string.progressive_minutes_alt), startPerc, endPerc, runTime);
								}
							} else if (entry.getStartLevel() != -9999) {	// Easy run
								
								// Only the start level is set here, and the time uses the same
								// minutes-and-seconds split but with no hour case.
								if (entry.getValue(0)%60 != 0) {
									long runTimeMinutes = entry.getValue(0) / 60;
									long runTimeSeconds = entry.getValue(0) % 60;
									text = String.format(context.getString(R.string.easy_run_at_min_seconds), WorkoutTracker.minPercentOf((int)entry.getStartLevel(), this.unitType), runTimeMinutes, runTimeSeconds);
								} else {
									long runTime = entry.getValue(0)/60;
									text = String.format(context.getString(R.string.easy_run_at_minutes), WorkoutTracker.minPercentOf((int)entry.getStartLevel(), this.unitType), runTime);
								}
							} else if (entry.getEndLevel() != -9999) {	// Easy run
							
								// Only the end level is set here, and seconds are dropped.
								long runTime = entry.getValue(0)/60;
								text = String.format(context.getString(R.string.easy_run_at_top_minutes), WorkoutTracker.minPercentOf((int)entry.getEndLevel(), this.unitType), runTime);
							}
						}
					}
				}
			} else if (actionType == 4) {	
				
				if (!entry.skipped) {
					// Check reps
					if (entry.getValue(1) != -9999 &&
							entry.getValue(1) != 9999) {
						
						// - - - - - Progressive - - - - -
						if (entry.boundType == 1) {
							// The reps value must differ from both -9999 and 9999, and text stays
							// empty unless boundType is 1. The range runs from the end level's
							// percentage to the start level's minus 1, the reverse of the type 3
							// order, and that minus 1 is applied unconditionally.
							int fromPerc = WorkoutTracker.minPercentOf((int)entry.getEndLevel(), this.unitType);
							int toPerc = WorkoutTracker.minPercentOf((int)entry.getStartLevel(), this.unitType) - 1;
							
							text = String.format(context.getString(R.string.progressive_reps), fromPerc, toPerc, entry.getValue(1));
						}
					// Check Time
					} else if (entry.getValue(0) != -9999) {
						
						// Without usable reps, a time value gives a minutes text over the same
						// percentage range, with seconds dropped.
						int fromPerc = WorkoutTracker.minPercentOf((int)entry.getEndLevel(), this.unitType);
						int toPerc = WorkoutTracker.minPercentOf((int)entry.getStartLevel(), this.unitType) - 1;
						
						text = String.format(context.getString(R.string.progressive_reps_minutes), fromPerc, toPerc, entry.getValue(0)/60);
					}					
				}					
			} else if (actionType == 2) {
				// boundType 0 or 1 gives the rest_day text; any other bound type leaves it empty.
				if (entry.boundType == 0 || entry.boundType == 1) {
					text = context.getString(R.string.rest_day);
				}			
			}
		}
		return text;
	}

	/**
	 * Converts meters to display text. 42195 and 21098 map exactly to their own strings. Any other
	 * distance is divided by 1000, rounded to two decimals, formatted with grouping and no
	 * trailing zeros, and followed by a km or miles unit chosen by AppSettings.isMetric. For
	 * example, 1234 in metric gives 1.234, which rounds to 1.23, and 10500 gives 10.5.
	 */
	public static String formatDistance(Context context, long distance) {
		String text = "";		

		double distKM = ((double)distance)/1000.0;
		
		String distStr;
		boolean kmMeasure = AppSettings.getInstance(context).isMetric();
		
		if (distance == 42195) {
			distStr = context.getString(R.string.marathon_distance);
		} else if (distance == 21098) {
			distStr = context.getString(R.string.half_marathon_distance);
		} else {
			String unitsStr;
			DecimalFormat myFormatter = new DecimalFormat("###,###.##");
			if (kmMeasure) {
				distKM = (double)Math.round(distKM*100)/100;
				distStr = myFormatter.format(distKM);
				unitsStr = context.getString(R.string.workout_distance_units_km);
				
			} else {
				// Miles are converted from the unrounded kilometer value and rounded afterwards.
				double distMiles = AppUtils2.kmToMiles(distKM);
				distMiles = (double)Math.round(distMiles*100)/100;
				distStr = myFormatter.format(distMiles);
				unitsStr = context.getString(R.string.workout_distance_units_miles);
				
			}
			
			text = unitsStr;
		}
						
		return String.format("%s %s", distStr, text);	
	}
	
	/**
	 * Gathers actions from startIndex onward while each has loopCount above 1 and loopIndex 0,
	 * stopping at the first one that doesn't; these are the distinct members of one repeated
	 * group.
	 */
	private ArrayList<TrainingAction> collectConsecutiveSets(ArrayList<TrainingAction> actions, int startIndex) {
		
		ArrayList<TrainingAction> subSetActions = new ArrayList<TrainingAction>();
		
		for (int i = startIndex; i < actions.size(); i++) {
			TrainingAction action = actions.get(i);
			if (action.loopCount > 1 && action.loopIndex == 0) {
				subSetActions.add(action);
			} else {
				break;
			}
		}
		
		return subSetActions;
	}		
	
	/**
	 * Date counts getYear from 1900 and getMonth from 0, hence the +1900 and +1. The date is read
	 * in the default time zone, and the result is null when the plan has no matching day.
	 */
	public DayData getTodayEntry(TrainingPlan currentPlan) {
		long miliseconds = System.currentTimeMillis();
		Date today = new Date(miliseconds);
		return findEntry(currentPlan, today.getYear()+1900, today.getMonth()+1, today.getDate());
	}	
	
	/**
	 * getDayType() must be a valid index into the day_types array, and day type 0 returns only the
	 * title.
	 */
	public ArrayList<TrainingListBuilder.ListItem> buildDetailItems(DayData entry) {
		
		ArrayList<TrainingListBuilder.ListItem> items = new ArrayList<TrainingListBuilder.ListItem>();
		
		String[] days = context.getResources().getStringArray(R.array.day_types);
		String text = String.format(context.getString(R.string.training_for_day), days[entry.getDayType()]);
		items.add(new ListItem(HEADER_TYPE, -1, text));
		
		if (entry.getDayType() == 0) {
			return items;
		}
		
		boolean addedDistance = false;
		// For day types 11 and 4, the first type 3 action with a distance gives a distance header.
		// For day type 3, the first type 4 action gives a reps header, or the day's total time
		// when its reps value is -9999. If neither happens, addedDistance stays false and the
		// total time header below is used, so exactly two headers precede the items, matching the
		// +2 offset in the fragment's adapter.
		if (entry.getDayType() == 11 || entry.getDayType() == 4) {
			for (int actionIndex = 0; actionIndex < entry.actions.size(); actionIndex++) {
				TrainingAction action = entry.actions.get(actionIndex);
				if (action.actionType == 3) {
					long distanceInMeters = action.getValue(2);
					if (distanceInMeters != -9999) {
						String distStr = formatDistance(context, distanceInMeters);
						text = String.format(context.getString(R.string.run_distance), distStr);
						addedDistance = true;
						items.add(new ListItem(HEADER_TYPE, -1, text));
						break;
					}
				}
			}
		} else if (entry.getDayType() == 3) {
			for (int actionIndex = 0; actionIndex < entry.actions.size(); actionIndex++) {
				TrainingAction action = entry.actions.get(actionIndex);
				if (action.actionType == 4) {
					long reps = action.getValue(1);
					if (reps != -9999) {
						text = String.format(context.getString(R.string.total_reps), reps);
					} else if (entry.getTotalTime() >= 3600) {
						long runTimeHours = entry.getTotalTime()/3600;
						long runTimeMinutes = (entry.getTotalTime() % 3600)/60;
						text = String.format(context.getString(R.string.total_time_hour_minutes), runTimeHours, runTimeMinutes);
					} else if (entry.getTotalTime()%60 != 0) {
						long runTimeMinutes = entry.getTotalTime() / 60;
						long runTimeSeconds = entry.getTotalTime() % 60;
						text = String.format(context.getString(R.string.total_time_minute_seconds), runTimeMinutes, runTimeSeconds);
					} else {
						text = String.format(context.getString(R.string.total_time_minutes), entry.getTotalTime()/60);
					}
					addedDistance = true;
					items.add(new ListItem(HEADER_TYPE, -1, text));
					break;
				}
			}			
		}
		
		if (!addedDistance) {
			// Uses the same three-way time layout as formatEntryText: 3725 seconds gives 1 hour 2
			// minutes, 150 gives 2 minutes 30 seconds, and 1800 gives 30 minutes.
			if (entry.getTotalTime() >= 3600) {
				
				long runTimeHours = entry.getTotalTime()/3600;
				long runTimeMinutes = (entry.getTotalTime() % 3600)/60;
				text = String.format(context.getString(R.string.total_time_hour_minutes), runTimeHours, runTimeMinutes);
				
			} else if (entry.getTotalTime()%60 != 0) {
				
				long runTimeMinutes = entry.getTotalTime() / 60;
				long runTimeSeconds = entry.getTotalTime() % 60;
			
				text = String.format(context.getString(R.string.total_time_minute_seconds), runTimeMinutes, runTimeSeconds);
				
			} else {
				
				long runTime = entry.getTotalTime()/60;
				
				text = String.format(context.getString(R.string.total_time_minutes), runTime);
			}
			items.add(new ListItem(HEADER_TYPE, -1, text));
		}
		
		ArrayList<EntryRow> entries = new ArrayList<EntryRow>();
		ArrayList<ArrayList<TrainingAction>> setGroups = new ArrayList<ArrayList<TrainingAction>>();
		
		for (int i = 0; i < entry.actions.size(); i++) {
			
			TrainingAction action = entry.actions.get(i);
			ArrayList<TrainingAction> subSetActions;
			
			// A group is detected at its first member. The assignment runs only when the first two
			// checks pass, and since the action itself qualifies, the collected list is never
			// empty.
			if (action.loopCount > 1 && action.loopIndex == 0 && (subSetActions = collectConsecutiveSets(entry.actions, i)).size() > 0) {
				
				setGroups.add(subSetActions);				
				// Skip the repeated copies of the group
				i += (subSetActions.size()*action.loopCount)-1;
				
				for (int j = 0; j < subSetActions.size(); j++) {
					entries.add(new EntryRow(subSetActions.get(j)));
				}
				
				// The summary row reuses the first member's action and comes after the member
				// rows, which is the layout formatEntryText's range arithmetic expects.
				EntryRow parentEntry = new EntryRow(action);
				parentEntry.groupSize = subSetActions.size();
				parentEntry.repeatCount = action.loopCount;
				entries.add(parentEntry);
				
			} else {
				entries.add(new EntryRow(action));
			}				
		}
		
		boolean greenCheck = true;
		TrainingAction lastEntry = null;
		for (int i = 0; i < entries.size(); i++) {
			
			EntryRow entryRow = entries.get(i);
			// Row numbers here are 1-based for formatEntryText's group ranges, while the ListItem
			// gets the 0-based i.
			entryRow.rowPosition = i + 1;
			
			TrainingAction currentEntry = entryRow.entry;
			
			if (lastEntry != null) {
				// The first row keeps greenCheck true; each later row, summary rows included, sets
				// it when its start level is not below the previous row's.
				greenCheck = currentEntry.getStartLevel() >= lastEntry.getStartLevel();
			}
			
			String entryText = formatEntryText(entry.getDayType(), entry.getTotalSets(), entryRow, greenCheck);
			
			items.add(new ListItem(ITEM_TYPE, i, entryText));
			
			lastEntry = currentEntry;
		}
		
		return items;
	}

	/**
	 * Builds the same second header as buildDetailItems, but the title is prefixed with the app
	 * name and no item rows follow.
	 */
	public ArrayList<TrainingListBuilder.ListItem> buildSummaryItems(DayData entry) {
		ArrayList<TrainingListBuilder.ListItem> items = new ArrayList<TrainingListBuilder.ListItem>();
		
		String[] days = context.getResources().getStringArray(R.array.day_types);
		String text = String.format("%s : %s", context.getString(R.string.app_name), days[entry.getDayType()]);
		items.add(new ListItem(HEADER_TYPE, -1, text));
		
		if (entry.getDayType() == 0) {
			return items;
		}
		
		boolean addedDistance = false;
		if (entry.getDayType() == 11 || entry.getDayType() == 4) {
			for (int actionIndex = 0; actionIndex < entry.actions.size(); actionIndex++) {
				TrainingAction action = entry.actions.get(actionIndex);
				if (action.actionType == 3) {
					long distanceInMeters = action.getValue(2);
					if (distanceInMeters != -9999) {
						String distStr = formatDistance(context, distanceInMeters);
						text = String.format(context.getString(R.string.run_distance), distStr);
						addedDistance = true;
						items.add(new ListItem(HEADER_TYPE, -1, text));
						break;
					}
				}
			}
		} else if (entry.getDayType() == 3) {
			for (int actionIndex = 0; actionIndex < entry.actions.size(); actionIndex++) {
				TrainingAction action = entry.actions.get(actionIndex);
				if (action.actionType == 4) {
					long reps = action.getValue(1);
					if (reps != -9999) {
						text = String.format(context.getString(R.string.total_reps), reps);
					} else if (entry.getTotalTime() >= 3600) {
						long runTimeHours = entry.getTotalTime()/3600;
						long runTimeMinutes = (entry.getTotalTime() % 3600)/60;
						text = String.format(context.getString(R.string.total_time_hour_minutes), runTimeHours, runTimeMinutes);
					} else if (entry.getTotalTime()%60 != 0) {
						long runTimeMinutes = entry.getTotalTime() / 60;
						long runTimeSeconds = entry.getTotalTime() % 60;
						text = String.format(context.getString(R.string.total_time_minute_seconds), runTimeMinutes, runTimeSeconds);
					} else {
						text = String.format(context.getString(R.string.total_time_minutes), entry.getTotalTime()/60);
					}
					addedDistance = true;
					items.add(new ListItem(HEADER_TYPE, -1, text));
					break;
				}
			}			
		}
		
		if (!addedDistance) {
			if (entry.getTotalTime() >= 3600) {
				
				long runTimeHours = entry.getTotalTime()/3600;
				long runTimeMinutes = (entry.getTotalTime() % 3600)/60;
				text = String.format(context.getString(R.string.total_time_hour_minutes), runTimeHours, runTimeMinutes);
				
			} else if (entry.getTotalTime()%60 != 0) {
				
				long runTimeMinutes = entry.getTotalTime() / 60;
				long runTimeSeconds = entry.getTotalTime() % 60;
			
				text = String.format(context.getString(R.string.total_time_minute_seconds), runTimeMinutes, runTimeSeconds);
				
			} else {
				
				long runTime = entry.getTotalTime()/60;
				
				text = String.format(context.getString(R.string.total_time_minutes), runTime);
			}
			items.add(new ListItem(HEADER_TYPE, -1, text));
		}
		
		return items;
	}
	
	/**
	 * Scans linearly for the first PlanDay whose year, month and day match and that has at least
	 * one item, and returns its first DayData, or null if none matches.
	 */
	public DayData findEntry(TrainingPlan trainingPlan, int year, int month, int dayOfMonth) {
		
		DayData result = null;
		
		ArrayList<PlanDay> days = trainingPlan.getPlanDays();
		for (int i = 0; i < days.size(); i++) {
			PlanDay planDay = days.get(i);
			if (planDay.year == year && planDay.month == month && planDay.day == dayOfMonth
					&& planDay.items.size() > 0) {
				result = planDay.items.get(0);
				break;
			}
		}
		
		return result;	
	}	
}
