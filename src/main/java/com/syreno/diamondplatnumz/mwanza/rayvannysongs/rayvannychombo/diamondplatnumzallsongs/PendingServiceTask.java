package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Type of Audio457034's pendingTask field, which nothing sets: it stays null. */
public final class PendingServiceTask {
}
