// Stand-in for the game's text formatting codes (not the real game); they do not change the text read.
package net.minecraft;

public enum class_124 {
	field_1054,
	field_1056,
	field_1060,
	field_1061,
	field_1065,
	field_1067,
	field_1073,
	field_1075,
	field_1080
}
