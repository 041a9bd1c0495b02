package ru.jalvebex.core.db

/** The station repository under the name the sync's function references give it. */
typealias StationDao = app.db2.StationRepository
