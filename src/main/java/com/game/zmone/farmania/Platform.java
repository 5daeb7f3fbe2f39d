package com.game.zmone.farmania;

/***************************************************************************************************
	Desktop = Desktop application
	Android = Android application
	Web = HTML5 application
***************************************************************************************************/
public enum Platform            { Desktop, Android, Web }
