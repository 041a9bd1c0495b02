package scoping

/** A Koin scope, as the screens hold theirs. */
typealias ComponentScope = org.koin.core.scope.Scope
