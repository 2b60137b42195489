CREATE TABLE Odvs (odv_type TEXT, id TEXT, name TEXT, place_name TEXT, coord_X REAL, coord_Y REAL, omc INTEGER, placeID INTEGER);
CREATE TABLE LastOdvs (odv INTEGER, ts INTEGER);
CREATE TABLE LastTrips (origin INTEGER, destination INTEGER, ts INTEGER);
CREATE TABLE FavoriteOdvs (odv TEXT, label TEXT, ts INTEGER);
CREATE TABLE FavoriteTrips (origin TEXT, destination TEXT, label TEXT, ts INTEGER);
