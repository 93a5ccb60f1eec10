SELECT d.NumeroSerie, d.NumeroUnique, p.Designation,
 FORMATDATETIME(e.DateDebut, 'dd/MM/yyyy HH:mm') AS DateDebut,
 FORMATDATETIME(e.DateFin, 'dd/MM/yyyy HH:mm') AS DateFin,
 CASE WHEN p.TypeDuree = 4 THEN CAST(e.Solde AS VARCHAR) ELSE '<ignore>' END AS solde,
 e.ProduitConsomme, COALESCE(pe.Nom || ' ' || pe.Prenom, '') AS identite
 FROM dag AS d
 JOIN edition AS e ON e.IDDag = d.IDDag AND e.Statut > 0 AND FORMATDATETIME(e.DateFin, 'yyyyMMdd') >= '%now'
 JOIN Produit AS p ON p.IDProduit = e.IDProduit
 LEFT JOIN personne AS pe ON pe.IDPersonne = d.IDPersonne
 WHERE d.NumeroSerie IN ('%sn') OR d.NumeroUnique IN ('%uid')
 ORDER BY e.DateDebut
