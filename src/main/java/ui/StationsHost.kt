package ui

/** The activity that hosts the station list screen (MainFragment). */
interface StationsHost
