package jes.beehive.mvel.context;

/** The task a calculation runs in (nothing is kept per task yet). */
public class TaskContext {
}
