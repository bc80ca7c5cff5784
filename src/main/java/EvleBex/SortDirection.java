package EvleBex;

public enum SortDirection {
	Asc, Desc
}
