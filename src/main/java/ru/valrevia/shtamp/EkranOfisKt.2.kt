package ru.valrevia.shtamp
