/*
 * Plain holder for one row, mutated only through its setters. The Calendar setters store the
 * reference they are given and the getters return it, so changing a returned Calendar changes the
 * entity. The tests use isNote values "Y" and "N", and "NT@" followed by a note's id for a task
 * linked to that note.
 */
package com.syrivo.todonote.entity;

import java.util.Calendar;

/**
 * One row of the tasks and notes table: a task, or a note when isNote is "Y".
 */
public class TaskNoteEntity {

	/**
	 * Row id; the tests load rows back by this value.
	 */
	private long id;
	/**
	 * May stay null; the tests store an undated task and expect it to survive backup and restore.
	 */
	private Calendar dueDate;
	/**
	 * The tests read a snoozed reminder's next trigger time from this field.
	 */
	private Calendar modifiedDate;
	private String name;
	private String description;
	private String category;
	private String priority;
	private String action;
	/**
	 * For the visit action this holds either a contact id or a typed address, and otherData
	 * decides which one it is.
	 */
	private String actionVal;
	private String status;
	private String alarm;
	private String repeat;
	/**
	 * Either "Y", "N" or "NT@" plus a note id. The note id part changes when restore re-creates
	 * the note.
	 */
	private String isNote;
	/**
	 * Holds checklist text for the list action, or TaskMasterUtil.TASK_ACTION_VAL_SOURCE to mark
	 * actionVal as a contact id.
	 */
	private String otherData;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Calendar getDueDate() {
		return dueDate;
	}

	public void setDueDate(Calendar dueDate) {
		this.dueDate = dueDate;
	}

	public Calendar getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Calendar modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionVal() {
		return actionVal;
	}

	public void setActionVal(String actionVal) {
		this.actionVal = actionVal;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAlarm() {
		return alarm;
	}

	public void setAlarm(String alarm) {
		this.alarm = alarm;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public String getIsNote() {
		return isNote;
	}

	public void setIsNote(String isNote) {
		this.isNote = isNote;
	}

	public String getOtherData() {
		return otherData;
	}

	public void setOtherData(String otherData) {
		this.otherData = otherData;
	}
}
