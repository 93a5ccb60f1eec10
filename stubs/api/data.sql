-- Data of the web API stand-in (H2). Supports are keyed as the app sends them: NumeroSerie =
-- upper-case hex of the support's serial, NumeroUnique = its 10-character number.
CREATE TABLE users (login VARCHAR PRIMARY KEY, password VARCHAR);
INSERT INTO users VALUES ('agent', 'secret');

CREATE TABLE giftcard (idgiftcard INT PRIMARY KEY, cardvalue VARCHAR, balance INT, status VARCHAR);
INSERT INTO giftcard VALUES (1, 'E0040150AABBCC21', 5000, 'active');
INSERT INTO giftcard VALUES (2, '0000000012121212', 2000, 'active');
INSERT INTO giftcard VALUES (3, 'E0040150AABBCC23', 0, 'active');

CREATE TABLE personne (IDPersonne INT PRIMARY KEY, Nom VARCHAR, Prenom VARCHAR);
INSERT INTO personne VALUES (42, 'DUPONT', 'Jean');

CREATE TABLE Produit (IDProduit INT PRIMARY KEY, Designation VARCHAR, TypeDuree INT);
INSERT INTO Produit VALUES (12, 'Carte 10 points', 4), (20, 'Forfait saison', 0), (30, 'Forfait journée', 1);

CREATE TABLE dag (IDDag INT PRIMARY KEY, NumeroSerie VARCHAR, NumeroUnique VARCHAR, IDPersonne INT);
INSERT INTO dag VALUES (124, 'E0040150AABBCC01', 'AABBCC0189', 42);

CREATE TABLE edition (IDEdition INT PRIMARY KEY, IDDag INT, IDProduit INT, DateDebut TIMESTAMP, DateFin TIMESTAMP,
  Solde INT, ProduitConsomme INT, Statut INT);
INSERT INTO edition VALUES (1, 124, 20, TIMESTAMP '2026-10-01 00:00:00', TIMESTAMP '2027-09-30 23:59:00', 0, 1, 1);
INSERT INTO edition VALUES (2, 124, 30, TIMESTAMP '2026-10-05 00:00:00', TIMESTAMP '2026-10-05 23:59:00', 0, 1, 1);
INSERT INTO edition VALUES (3, 124, 12, TIMESTAMP '2026-10-01 00:00:00', TIMESTAMP '2027-09-30 23:59:00', 7, 0, 1);

CREATE TABLE eventaccess (id INT AUTO_INCREMENT PRIMARY KEY, trame VARCHAR, type VARCHAR, iddetectionpoint VARCHAR,
  received TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
