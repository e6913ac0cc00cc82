/*
 * Generates a plan on a new thread behind a wait dialog and reports the saved plan id to a parent
 * fragment that implements PlanCallback. Callers set planParams (at least three values),
 * startIndex, endIndex and planName before calling start.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.heartrate.WaitDialog;
import app.training.DataManager;
import app.training.TrainingPlan;

public class PlanGenerator extends WaitDialog {
		private TrainingPlan.DayRecord[] sets;
		private Context context;
		private long planId;
		public int planParams[];
		public int startIndex;
		public int endIndex;
		public String planName = "Plan";

		private static final String TAG = PlanGenerator.class.getSimpleName();

		public interface PlanCallback {
			void onPlanSaved(long planId);
		}

		/**
		 * Delivers on the UI thread while the dialog is attached; with no activity, it calls the
		 * callback on the worker thread instead.
		 */
		private void postResult() {
			final Activity act = getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyCallback();
					}					
				});
			}
			else {
				notifyCallback();
			}
		}

		private void generatePlan() {
			final DataManager dm = new DataManager(context);
			final TrainingPlan plan = new TrainingPlan();
			// The plan is saved first to get the id that generate needs. It is stored again, days
			// included, after filling, with status 1.
			planId = dm.saveRecord(plan);
			final TrainingPlan.DayRecord[] days = plan.generate(planId, planName, startIndex, endIndex).days;
			plan.fill(planParams[0], planParams[1], planParams[2], sets, 0);
			plan.setStatus(1);
			dm.replaceRecord(planId, plan);
			postResult();
		}
		
		private Runnable worker = new Runnable() {
			@Override
			public void run() {
				generatePlan();
			}
		};

		/**
		 * Only the parent fragment is told; if it does not implement PlanCallback, the id is
		 * dropped.
		 */
		private void notifyCallback() {
			final Fragment parent = getParentFragment();
			if (parent != null && parent instanceof PlanCallback) {
				PlanCallback cb = (PlanCallback) parent;
				cb.onPlanSaved(planId);
			}
		}
		

		/**
		 * Stores the day records and context that generatePlan uses, then starts a new thread on
		 * every call.
		 */
		public void start(TrainingPlan.DayRecord[] sets, Context context) {
			this.context = context;
			this.sets = sets;

			Thread workerThread = new Thread(worker);
			workerThread.start();
		}

	}
